/*
 * Stand-in (stubs/) for the CLDC StreamConnection.
 */
package javax.microedition.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Unlike CLDC, lacks openDataInputStream and openDataOutputStream.
 */
public interface StreamConnection extends Connection {
    public InputStream openInputStream() throws IOException;
    public OutputStream openOutputStream() throws IOException;
}
