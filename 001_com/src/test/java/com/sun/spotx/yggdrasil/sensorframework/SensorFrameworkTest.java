package com.sun.spotx.yggdrasil.sensorframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.spot.io.j2me.radiogram.Radiogram;
import com.sun.spot.peripheral.Spot;
import com.sun.spotx.yggdrasil.nodeevent.Configuration;
import com.sun.spotx.yggdrasil.nodeevent.Event;
import com.sun.spotx.yggdrasil.nodeevent.EventDecoder;
import com.sun.spotx.yggdrasil.nodeevent.GenericEvent;
import com.sun.spotx.yggdrasil.nodeevent.Information;
import com.sun.spotx.yggdrasil.timesync.GlobalTime;

import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * This JVM is a framework node; events from its host are handed in as they come off the air.
 */
public class SensorFrameworkTest {

    private static final String HOST = "0000.0000.0000.00AA";

    @BeforeClass
    public static void startNode() throws Exception {
        System.setProperty("spot.air", Files.createTempDirectory("air").toString());
        System.setProperty("spot.address", "0000.0000.0000.0011");
        SensorFramework.getInstance();
        // the deflater's first run, at start, is over
        Thread.sleep(10000);
    }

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
        SensorFramework.getInstance().enableFrameworkSensors(86400000);
        while (switchboard.getStats(Switchboard.WAITING_ACK) == 0) {
            Thread.sleep(50);
        }
        Event queued = switchboard.getOutboundQ().get();
        assertEquals(Event.DATA, queued.getType());
        assertTrue(queued.isFlagged(Event.FLAG_REQUEST_ACK));

        Information ack = new Information(Information.ACK);
        ack.setHashcode(queued.getHashcode());
        ack.setTimestamp(queued.getTimestamp());
        switchboard.handleNodeEvent(fromHost(ack));
        assertEquals(0, switchboard.getStats(Switchboard.WAITING_ACK));
    }

    @Test
    public void modeConfigurationSwitchesInteractiveAndNormalMode() throws Exception {
        Switchboard switchboard = Switchboard.getInstance();
        int radioHolders = switchboard.radioOnCount;

        SensorFramework.getInstance().handleNodeEvent(fromHost(new Configuration(Configuration.MODE + 2)));
        assertFalse(Spot.getInstance().getSleepManager().isDeepSleepEnabled());
        assertEquals(radioHolders + 1, switchboard.radioOnCount);

        SensorFramework.getInstance().handleNodeEvent(fromHost(new Configuration(Configuration.MODE + 1)));
        assertTrue(Spot.getInstance().getSleepManager().isDeepSleepEnabled());
        assertEquals(radioHolders, switchboard.radioOnCount);
    }

    @Test
    public void timeConfigurationSetsTheClock() throws Exception {
        long hostTime = System.currentTimeMillis() + 3L * 365 * 24 * 3600 * 1000;
        Configuration timeSet = new Configuration(Configuration.TIME + 1);
        timeSet.setTimestamp(hostTime);

        SensorFramework.getInstance().handleNodeEvent(fromHost(timeSet));
        assertTrue(Math.abs(GlobalTime.getGlobalTime() - hostTime) < 1000);
        GlobalTime.setGlobalTimeBase(System.currentTimeMillis());
    }
}
