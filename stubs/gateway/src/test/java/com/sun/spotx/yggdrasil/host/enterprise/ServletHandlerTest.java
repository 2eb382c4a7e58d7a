package com.sun.spotx.yggdrasil.host.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sun.spotx.yggdrasil.nodeevent.Event;
import com.sun.spotx.yggdrasil.nodeevent.GenericEvent;
import com.sun.spotx.yggdrasil.nodeevent.MetaData;
import com.sun.spotx.yggdrasil.nodeevent.Sample;
import com.sun.spotx.yggdrasil.sensorframework.Sensor;
import com.sun.spotx.yggdrasil.sensorframework.SensorFramework;
import com.sun.spotx.yggdrasil.sensorframework.Switchboard;
import com.sun.spotx.yggdrasil.sensorframework.YggdrasilStats;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;

import gateway.GatewayServer;

import org.junit.Test;

/**
 * This JVM is the host with a ServletHandler registered, as the host program does; the gateway
 * replacement runs beside it. Node events are handed in as they come off the air.
 */
public class ServletHandlerTest {

    private static final long NODE = 0x11;

    private static int count(String text, ByteArrayOutputStream out) {
        return out.toString().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    private static Event received(Event event) {
        event.setSender(NODE);
        return new GenericEvent(event.serialize());
    }

    @Test(timeout = 60000)
    public void dataReachesTheGatewayAndTheSensorsMetadataFollows() throws Exception {
        System.setProperty("spot.host", "true");
        System.setProperty("spot.address", "0000.0000.0000.00AA");
        System.setProperty("spot.air", Files.createTempDirectory("air").toString());
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        HttpServer gateway = GatewayServer.start(port);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            SensorFramework.getInstance().registerNodeEventListener(
                    new ServletHandler("http://127.0.0.1:" + port + "/gateway/rocket"), 0);
            Sensor health = new YggdrasilStats();
            health.user_setup();
            Sample data = health.createSample();
            data.writeInt(0);
            data.writeInt(1);

            Switchboard.getInstance().handleNodeEvent(received(data));
            assertEquals(1, count("[Gateway] stored data of sensor " + health.getID(), out));
            assertEquals(1, count("we need meta data", out));
            assertEquals(0, count("we found the meta", out));

            MetaData[] metadata = health.packMetaData(new GenericEvent(Event.REQUEST));
            for (int i = 0; i < metadata.length; i++) {
                Switchboard.getInstance().handleNodeEvent(received(metadata[i]));
            }
            Switchboard.getInstance().handleNodeEvent(received(data));
            assertEquals(2, count("we need meta data", out));
            assertEquals(1, count("we found the meta", out));
            assertEquals(1, count("[Gateway] stored metadata of sensor " + health.getID() + ": Yggdrasil Health, 2 values", out));

            Switchboard.getInstance().handleNodeEvent(received(data));
            assertEquals(3, count("[Gateway] stored data of sensor " + health.getID(), out));
            assertEquals(2, count("we need meta data", out));
            assertTrue(out.toString().contains("response code = 1"));
        } finally {
            System.setOut(console);
            gateway.stop(0);
        }
    }
}
