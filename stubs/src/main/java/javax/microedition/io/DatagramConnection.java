/*
 * Stand-in (stubs/) for the CLDC DatagramConnection: the members the project calls through it.
 */
package javax.microedition.io;

import java.io.IOException;

public interface DatagramConnection extends Connection {
    public int getMaximumLength() throws IOException;
    public Datagram newDatagram(int size) throws IOException;
    public void send(Datagram datagram) throws IOException;
    public void receive(Datagram datagram) throws IOException;
}
