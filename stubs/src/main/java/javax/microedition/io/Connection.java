/*
 * Stand-in (stubs/) for the CLDC Generic Connection Framework type of the same name.
 */
package javax.microedition.io;

import java.io.IOException;

public interface Connection {
    public void close() throws IOException;
}
