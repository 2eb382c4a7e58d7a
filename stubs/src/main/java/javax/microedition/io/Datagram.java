/*
 * Stand-in (stubs/) for the CLDC Datagram: the members the project calls through this type.
 */
package javax.microedition.io;

import java.io.IOException;

public interface Datagram {
    public String getAddress();
    public int getLength();
    public int readInt() throws IOException;
    public long readLong() throws IOException;
    public void readFully(byte[] buffer, int offset, int length) throws IOException;
    public void writeInt(int value) throws IOException;
    public void writeLong(long value) throws IOException;
    public void write(byte[] buffer, int offset, int length) throws IOException;
}
