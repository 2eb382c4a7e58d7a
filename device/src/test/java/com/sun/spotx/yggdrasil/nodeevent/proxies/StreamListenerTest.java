/*
 * Tests StreamListener across two JVMs that share a temporary air directory. This process is node
 * B and opens a radiostream to node A. It then starts NodeA in a child process, which streams
 * three samples to B, and B expects the events' data concatenated in order. A second test hands
 * events to a listener whose peer address has no process, and passes if handling and close return
 * before the timeout.
 */
package com.sun.spotx.yggdrasil.nodeevent.proxies;

import static org.junit.Assert.assertArrayEquals;

import com.sun.spot.io.j2me.radiostream.RadiostreamConnection;
import com.sun.spotx.yggdrasil.nodeevent.Event;
import com.sun.spotx.yggdrasil.nodeevent.EventFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.microedition.io.Connector;

import org.evleto.NodeProcess;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Node A, a JVM of its own, hands events to a StreamListener towards this JVM, node B.
 */
public class StreamListenerTest {

    private static final String A = "0000.0000.0000.000A";
    private static final String B = "0000.0000.0000.000B";
    private static File air;

    @BeforeClass
    public static void joinTheAir() throws Exception {
        air = Files.createTempDirectory("air").toFile();
        // Both nodes get the same air directory, since NodeProcess is given it as well, so they
        // can reach each other. This JVM takes B's address.
        System.setProperty("spot.air", air.getPath());
        System.setProperty("spot.address", B);
    }

    private static Event[] events() throws Exception {
        Event[] events = new Event[3];
        for (int i = 0; i < events.length; i++) {
            events[i] = EventFactory.newSample(4);
            // The values 7, 1007 and 2007 make each event's data distinct, so a lost, repeated or
            // reordered event changes the bytes being compared.
            events[i].writeInt(1000 * i + 7);
        }
        return events;
    }

    /** Node A: streams the events to the node named by the argument. */
    public static class NodeA {
        public static void main(String[] args) throws Exception {
            // The peer address comes from the command line. The test passes B, so A streams
            // towards this JVM.
            StreamListener stream = new StreamListener(args[0]);
            Event[] events = events();
            for (int i = 0; i < events.length; i++) {
                stream.handleNodeEvent(events[i]);
            }
            stream.close();
        }
    }

    @Test(timeout = 60000)
    public void eventDataArrivesInOrder() throws Exception {
        RadiostreamConnection conn = (RadiostreamConnection) Connector.open("radiostream://" + A + ":" + StreamListener.STREAM_PORT);
        conn.setTimeout(30000);
        DataInputStream in = new DataInputStream(conn.openInputStream());
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        Event[] events = events();
        for (int i = 0; i < events.length; i++) {
            // The expected stream is the events' data bytes back to back, with nothing between
            // them.
            expected.write(events[i].getDataCopy());
        }

        // The connection to A is opened before A's process starts. A's process gets B as the
        // argument for NodeA.main.
        NodeProcess nodeA = new NodeProcess(air, A, new String[0], NodeA.class.getName(), B);
        try {
            byte[] received = new byte[expected.size()];
            // readFully blocks until every expected byte has arrived, or until the 30000 ms
            // timeout set on the connection ends the read.
            in.readFully(received);
            assertArrayEquals(expected.toByteArray(), received);
        } finally {
            // stop runs in finally, so the child JVM is ended even when the read or the assertion
            // fails.
            nodeA.stop();
        }
    }

    @Test(timeout = 30000)
    public void eventsAfterAFailedWriteAreDropped() throws Exception {
        // No process runs at this address, so nothing receives the stream. The test only requires
        // that all three events are handled and the stream is closed within 30 seconds.
        StreamListener stream = new StreamListener("0000.0000.0000.0C0C");
        Event[] events = events();
        for (int i = 0; i < events.length; i++) {
            stream.handleNodeEvent(events[i]);
        }
        stream.close();
    }
}
