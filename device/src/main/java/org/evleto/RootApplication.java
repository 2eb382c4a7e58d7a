/*
 * Opens the collection-tree root connection and registers one listener that prints, for each
 * packet it receives, the sender address and four values read from the packet. pauseApp and
 * destroyApp do nothing.
 */
package org.evleto;

import com.sun.spot.io.j2me.ctp.CtpConnection;
import com.sun.spot.io.j2me.ctp.CtpPacket;
import com.sun.spot.io.j2me.ctp.CtpReceiveListener;
import com.sun.spot.util.IEEEAddress;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Example root of the collection tree: opens ctp://root and prints every reading that
 * StartApplication nodes send to it.
 */
public class RootApplication extends MIDlet {

    protected void startApp() throws MIDletStateChangeException {
        try {
            CtpConnection conn = (CtpConnection) Connector.open("ctp://root");
            // The string is built by reading all four values before println runs. A packet too
            // short for them throws IOException partway through, and no line is printed for it.
            conn.addReceiveListener(new CtpReceiveListener() {
                public void receive(CtpPacket packet) {
                    try {
                        // The values in the order StartApplication writes them
                        System.out.println(">>>>> FROM " + packet.getAddress()
                                + " PARENT " + IEEEAddress.toDottedHex(packet.readLong())
                                + " ETX " + packet.readInt()
                                + " TEMPERATURE " + packet.readDouble()
                                + " LIGHT " + packet.readInt());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (IOException e) {
            // An open failure is rethrown as MIDletStateChangeException, which is how startApp
            // reports to the platform that the MIDlet could not start.
            throw new MIDletStateChangeException("cannot open ctp://root: " + e);
        }
    }

    protected void pauseApp() { }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException { }
}
