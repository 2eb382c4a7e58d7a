/*
 * Runs the sensor framework inside the test JVM as a node with its own air directory, and drives
 * it with events built as if they came off the air from a host. The tests cover these cases: the
 * health sample waits for an ACK, RadiogramListener delivers to a Receiver child process after a
 * failed send and from two threads, PacketServer stops when its port is taken, and MODE and TIME
 * configurations change deep sleep, the radio hold count and the global time. All tests share the
 * singleton framework and switchboard, so state is checked relative to what each test finds.
 */
package com.sun.spotx.yggdrasil.sensorframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.spot.io.j2me.radiogram.Radiogram;
import com.sun.spot.io.j2me.radiogram.RadiogramConnection;
import com.sun.spot.peripheral.Spot;
import com.sun.spotx.yggdrasil.nodeevent.Configuration;
import com.sun.spotx.yggdrasil.nodeevent.Event;
import com.sun.spotx.yggdrasil.nodeevent.EventDecoder;
import com.sun.spotx.yggdrasil.nodeevent.GenericEvent;
import com.sun.spotx.yggdrasil.nodeevent.Information;
import com.sun.spotx.yggdrasil.nodeevent.Request;
import com.sun.spotx.yggdrasil.nodeevent.proxies.RadiogramListener;
import com.sun.spotx.yggdrasil.sensorframework.services.PacketServer;
import com.sun.spotx.yggdrasil.timesync.GlobalTime;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.io.Connector;

import org.evleto.NodeProcess;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * This JVM is a framework node; events from its host are handed in as they come off the air.
 */
public class SensorFrameworkTest {

    private static final String HOST = "0000.0000.0000.00AA";
    private static final String RECEIVER = "0000.0000.0000.00CC";
    private static final String OTHER_RECEIVER = "0000.0000.0000.00CD";

    /** A node that prints the first request of every radiogram that reaches its port 4. */
    public static class Receiver {
        public static void main(String[] args) throws Exception {
            RadiogramConnection conn = (RadiogramConnection) Connector.open("radiogram://:4");
            Radiogram radiogram = (Radiogram) conn.newDatagram(conn.getMaximumLength());
            // 'listening' is printed once the port is open, so tests can wait for it before
            // sending. Only the first event of each radiogram is decoded, so later requests in the
            // same radiogram are never printed.
            System.out.println("listening");
            while (true) {
                conn.receive(radiogram);
                Event event = EventDecoder.decodeEvent(radiogram);
                if (event.getType() == Event.REQUEST) {
                    System.out.println("first request " + new Request(event).getRequest());
                }
            }
        }
    }

    @BeforeClass
    public static void startNode() throws Exception {
        // A fresh air directory keeps radiograms from earlier runs out. Child processes started by
        // later tests join this same directory through the spot.air property.
        System.setProperty("spot.air", Files.createTempDirectory("air").toString());
        System.setProperty("spot.address", "0000.0000.0000.0011");
        SensorFramework.getInstance();
        // the deflater's first run, at start, is over
        Thread.sleep(10000);
    }

    /**
     * Encodes the event into a radiogram from HOST and decodes it from the received frame, so the
     * framework gets the event with HOST as its sender.
     */
    private static Event fromHost(Event event) throws Exception {
        Radiogram sent = new Radiogram(HOST);
        event.toDatagram(sent);
        Radiogram received = new Radiogram(null);
        received.received(sent.frame(4), HOST);
        return EventDecoder.decodeEvent(received);
    }

    @Test(timeout = 30000)
    public void healthSampleWaitsInTheQueueUntilAcked() throws Exception {
        Switchboard switchboard = Switchboard.getInstance();
        // The argument is the sampling period in milliseconds. One day means no second health
        // sample is due within this test's 30 s timeout.
        SensorFramework.getInstance().enableFrameworkSensors(86400000);
        while (switchboard.getStats(Switchboard.WAITING_ACK) == 0) {
            Thread.sleep(50);
        }
        // The ACK copies the queued sample's hash code and timestamp. Once the switchboard has
        // handled it, no event is left waiting for an ack.
        Event queued = switchboard.getOutboundQ().get();
        assertEquals(Event.DATA, queued.getType());
        assertTrue(queued.isFlagged(Event.FLAG_REQUEST_ACK));

        Information ack = new Information(Information.ACK);
        ack.setHashcode(queued.getHashcode());
        ack.setTimestamp(queued.getTimestamp());
        switchboard.handleNodeEvent(fromHost(ack));
        assertEquals(0, switchboard.getStats(Switchboard.WAITING_ACK));
    }

    @Test(timeout = 60000)
    public void eventAfterAFailedSendGoesOutAlone() throws Exception {
        RadiogramListener listener = new RadiogramListener(RECEIVER);
        // Request 71 is handed in before the receiver process exists, so its send has no one to
        // reach.
        listener.handleNodeEvent(new Request(71));
        NodeProcess receiver = new NodeProcess(new File(System.getProperty("spot.air")), RECEIVER, new String[0],
                Receiver.class.getName());
        try {
            // Waiting for 'listening' makes sure the receiver's port is open before request 72 is
            // sent.
            receiver.await("listening", 30);
            listener.handleNodeEvent(new Request(72));
            // 'first request 7' is a prefix that both 71 and 72 match. The assertion after it
            // requires 72 itself, which is printed only if 72 went out first in its own radiogram.
            receiver.await("first request 7", 30);
            assertTrue(receiver.output(), receiver.output().contains("first request 72"));
        } finally {
            receiver.stop();
        }
    }

    @Test(timeout = 60000)
    public void eventsHandedInFromTwoThreadsAllGoOut() throws Exception {
        final RadiogramListener listener = new RadiogramListener(OTHER_RECEIVER);
        NodeProcess receiver = new NodeProcess(new File(System.getProperty("spot.air")), OTHER_RECEIVER, new String[0],
                Receiver.class.getName());
        try {
            receiver.await("listening", 30);
            Thread[] threads = new Thread[2];
            for (int t = 0; t < threads.length; t++) {
                // Thread 0 sends requests 500 to 549 and thread 1 sends 550 to 599, both through
                // the same listener at the same time.
                final int first = 500 + 50 * t;
                threads[t] = new Thread(() -> {
                    for (int i = first; i < first + 50; i++) {
                        listener.handleNodeEvent(new Request(i));
                    }
                });
                threads[t].start();
            }
            for (int t = 0; t < threads.length; t++) {
                threads[t].join();
            }
            for (int i = 500; i < 600; i++) {
                // Each of the 100 requests is printed only if it led a radiogram. The trailing
                // newline makes each match a complete printed line.
                receiver.await("first request " + i + "\n", 10);
            }
        } finally {
            receiver.stop();
        }
    }

    @Test(timeout = 30000)
    public void packetServerStopsWhenItsPortIsTaken() throws Exception {
        // Port 77 is opened here first, so the server cannot take it. The test passes once
        // isRunning turns false before the timeout.
        Connector.open("radiogram://:77");
        PacketServer server = new PacketServer(77);
        server.start();
        while (server.isRunning()) {
            Thread.sleep(50);
        }
    }

    @Test
    public void modeConfigurationSwitchesInteractiveAndNormalMode() throws Exception {
        Switchboard switchboard = Switchboard.getInstance();
        // radioOnCount is read first because other tests may already have changed it, and the
        // checks below are relative to this value.
        int radioHolders = switchboard.radioOnCount;

        // MODE + 2 turns deep sleep off and adds one radio hold. MODE + 1 turns deep sleep back on
        // and returns the count to where it started.
        SensorFramework.getInstance().handleNodeEvent(fromHost(new Configuration(Configuration.MODE + 2)));
        assertFalse(Spot.getInstance().getSleepManager().isDeepSleepEnabled());
        assertEquals(radioHolders + 1, switchboard.radioOnCount);

        SensorFramework.getInstance().handleNodeEvent(fromHost(new Configuration(Configuration.MODE + 1)));
        assertTrue(Spot.getInstance().getSleepManager().isDeepSleepEnabled());
        assertEquals(radioHolders, switchboard.radioOnCount);
    }

    @Test
    public void timeConfigurationSetsTheClock() throws Exception {
        // A host time three years ahead of this clock makes a clock that was actually set easy to
        // tell apart. The check allows 1000 ms for handling the event.
        long hostTime = System.currentTimeMillis() + 3L * 365 * 24 * 3600 * 1000;
        Configuration timeSet = new Configuration(Configuration.TIME + 1);
        // The host's time travels in the configuration's timestamp.
        timeSet.setTimestamp(hostTime);

        SensorFramework.getInstance().handleNodeEvent(fromHost(timeSet));
        assertTrue(Math.abs(GlobalTime.getGlobalTime() - hostTime) < 1000);
        // The offset is reset, so later tests and any tasks scheduled in global time see this
        // node's own clock again.
        GlobalTime.setGlobalTimeBase(System.currentTimeMillis());
    }
}
