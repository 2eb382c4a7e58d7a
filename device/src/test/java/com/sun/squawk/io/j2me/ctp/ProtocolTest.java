/*
 * Tests opening ctp connections and receiving on them. Client ids above ten and ids that are not
 * numbers are refused. Of two root connections with different client ids on one node, a packet
 * sent on one reaches that connection's listener, and its data is read from the offset the packet
 * reports.
 */
package com.sun.squawk.io.j2me.ctp;

import static org.junit.Assert.assertEquals;

import com.sun.spot.io.j2me.ctp.CtpConnection;
import com.sun.spot.io.j2me.ctp.CtpPacket;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import javax.microedition.io.Connector;

import org.junit.Test;

public class ProtocolTest {

    @Test(expected = IllegalArgumentException.class)
    public void clientIdAboveTenIsRefused() throws Exception {
        Connector.open("ctp://:11");
    }

    @Test(expected = NumberFormatException.class)
    public void clientIdThatIsNoNumberIsRefused() throws Exception {
        Connector.open("ctp://root:x");
    }

    /** The first int of the packet's data, read through getData, getOffset and getLength. */
    private static String firstInt(CtpPacket packet) {
        try {
            // Reading from getOffset rather than from zero checks that the data starts where the
            // packet says it does. A failed read returns the exception text, so the assertion
            // message shows it.
            return Integer.toString(new DataInputStream(new ByteArrayInputStream(
                    packet.getData(), packet.getOffset(), packet.getLength())).readInt());
        } catch (IOException e) {
            return e.toString();
        }
    }

    @Test(timeout = 30000)
    public void eachClientIdGetsItsOwnPacketsWithTheirDataAtTheOffset() throws Exception {
        System.setProperty("spot.air", Files.createTempDirectory("air").toString());
        System.setProperty("spot.address", "0000.0000.0000.0001");
        final List<String> received = new Vector<String>();
        // Both connections are root on the same node address, with client ids 1 and 10.
        CtpConnection one = (CtpConnection) Connector.open("ctp://root:1");
        CtpConnection two = (CtpConnection) Connector.open("ctp://root:10");
        one.addReceiveListener(packet -> received.add("one " + firstInt(packet)));
        two.addReceiveListener(packet -> received.add("two " + firstInt(packet)));

        CtpPacket packet = (CtpPacket) one.newDatagram(one.getMaximumLength());
        packet.writeInt(7);
        // The packet goes out on connection one, so the first entry must come from one's listener
        // as 'one 7', not from the listener of client id 10.
        one.send(packet);
        while (received.isEmpty()) {
            Thread.sleep(50);
        }
        assertEquals("one 7", received.get(0));
    }
}
