package org.evleto;

import static org.junit.Assert.assertTrue;

import com.sun.spot.io.j2me.ctp.CtpConnection;
import com.sun.spot.util.IEEEAddress;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import javax.microedition.io.Connector;

import org.evleto.ctp.forwarder.CtpNetworkHeader;
import org.evleto.utils.LruCtpMsgCache;
import org.junit.Test;

/**
 * This JVM is the root; a relay and a leaf run StartApplication in JVMs of their own, in a line:
 * root - relay - leaf.
 */
public class CollectionTreeTest {

    private static final String ROOT = "0000.0000.0000.0001";
    private static final String RELAY = "0000.0000.0000.0002";
    private static final String LEAF = "0000.0000.0000.0003";
    private static final String APPLICATION = "org.evleto.StartApplication";
    private static final String LAUNCHER = "javax.microedition.midlet.MIDletLauncher";

    @Test(timeout = 240000)
    public void readingsReachTheRootDirectlyAndThroughARelay() throws Exception {
        File air = Files.createTempDirectory("air").toFile();
        System.setProperty("spot.air", air.getPath());
        System.setProperty("spot.address", ROOT);
        // The root hears only the relay, so any leaf reading it records has to have been
        // forwarded.
        System.setProperty("spot.hears", RELAY);
        final List<String> readings = new Vector<String>();
        CtpConnection root = (CtpConnection) Connector.open("ctp://root");
        root.addReceiveListener(packet -> {
            try {
                // Each reading becomes "<packet address> <dotted long> <int> <double> <int>". The
                // awaited readings expect the long to be the sender's parent: ROOT for the relay,
                // RELAY for the leaf. They leave the first int unchecked.
                readings.add(packet.getAddress() + " " + IEEEAddress.toDottedHex(packet.readLong()) + " "
                        + packet.readInt() + " " + packet.readDouble() + " " + packet.readInt());
            } catch (IOException e) {
                // A packet that cannot be read is stored as its exception text. That matches no
                // awaited reading, so the test waits on until its timeout.
                readings.add(e.toString());
            }
        });
        NodeProcess relay = new NodeProcess(air, RELAY, new String[] {"spot.hears=" + ROOT + "," + LEAF,
                "spot.temperature=20.5", "spot.light=100"}, LAUNCHER, APPLICATION);
        NodeProcess leaf = new NodeProcess(air, LEAF, new String[] {"spot.hears=" + RELAY,
                "spot.temperature=31.25", "spot.light=999"}, LAUNCHER, APPLICATION);
        try {
            awaitReading(readings, RELAY + " " + ROOT + " ", " 20.5 100");
            awaitReading(readings, LEAF + " " + RELAY + " ", " 31.25 999");
            relay.await("BLUE on", 30);
            leaf.await("GREEN on", 30);
            assertTrue(leaf.output(), !leaf.output().contains("RED on"));

            // With the relay gone the leaf has no route to the root. It is given 60 seconds to
            // print RED.
            relay.stop();
            leaf.await("RED on", 60);
        } finally {
            // Stopping again in finally covers failures before the relay was stopped. Destroying a
            // process that has already ended has no effect.
            relay.stop();
            leaf.stop();
        }
    }

    /**
     * Only origin and sequence number are set at offset 0; every other byte of the 50 stays zero,
     * so two calls with equal arguments give equal payloads.
     */
    private static byte[] relayed(long origin, int seqno) {
        byte[] payload = new byte[50];
        CtpNetworkHeader.setOrigin(payload, 0, origin);
        CtpNetworkHeader.setOriginSeqNo(payload, 0, seqno);
        return payload;
    }

    @Test
    public void relayCacheKeepsTheOtherPacketsWhenOneComesAgain() {
        LruCtpMsgCache sent = new LruCtpMsgCache(4);
        for (int seqno = 1; seqno <= 4; seqno++) {
            sent.insert(relayed(3, seqno));
        }
        // The cache is full at capacity 4. Inserting seqno 3 again must evict none of the four.
        sent.insert(relayed(3, 3));
        for (int seqno = 1; seqno <= 4; seqno++) {
            assertTrue("seqno " + seqno, sent.lookup(relayed(3, seqno)));
        }
        // After 3 was refreshed, 1 is the least recently used, so inserting 5 must drop 1 and keep
        // 2, 3 and 4.
        sent.insert(relayed(3, 5));
        assertTrue(!sent.lookup(relayed(3, 1)));
        assertTrue(sent.lookup(relayed(3, 2)) && sent.lookup(relayed(3, 3)) && sent.lookup(relayed(3, 4)));
    }

    private static void awaitReading(List<String> readings, String from, String values) throws InterruptedException {
        while (true) {
            // The listener thread adds to the Vector concurrently, so this loop scans an array
            // snapshot rather than iterating the live list.
            for (String reading : readings.toArray(new String[0])) {
                if (reading.startsWith(from) && reading.endsWith(values)) {
                    return;
                }
            }
            // There is no limit here; the test's 240-second timeout ends a wait that never
            // matches.
            Thread.sleep(200);
        }
    }
}
