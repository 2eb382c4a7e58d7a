/*
 * Stand-in (stubs/gateway) for the gateway servlet that ServletHandler posts node data to, which
 * cannot be had here: a small HTTP endpoint on this machine.
 *
 *   java -Dgateway.port=8080 -cp ... gateway.GatewayServer
 *
 * A request is what ServletHandler writes: int dataType (1 data, 2 metadata), int length, then
 * the event's Event.serialize() bytes. Data events are kept; metadata, read in writeMetaData's
 * order, is kept under the sensor id that it describes. A data event is answered 1 and then -5
 * while no metadata of its sensor is held, otherwise 1 and the number of its sensor's events held;
 * metadata is answered 1 and the number of sensors described.
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.spot.util.IEEEAddress;
import com.sun.spotx.yggdrasil.host.enterprise.ServletHandler;
import com.sun.spotx.yggdrasil.nodeevent.GenericEvent;
import com.sun.spotx.yggdrasil.nodeevent.MetaData;
import com.sun.spotx.yggdrasil.nodeevent.Sample;
import com.sun.spotx.yggdrasil.sensorframework.Sensor;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Vector;

public class GatewayServer implements HttpHandler {

    private static final int DATA = 1;
    private static final int METADATA = 2;
    private static final int OK = 1;
    private static final int INVALID_COMMAND_RESPONSE = -3;
    private static final int INVALID_BODY_RESPONSE = -4;
    private static final int REQUEST_META_DATA = -5;

    private final Hashtable<Integer, Sensor> sensors = new Hashtable<>();
    private final Hashtable<Integer, Vector<Sample>> samples = new Hashtable<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("gateway.port", 8080);
        start(port);
        System.out.println("[Gateway] listening on http://127.0.0.1:" + port + "/gateway/rocket");
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new GatewayServer());
        server.start();
        return server;
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(answer);
        try {
            DataInputStream in = new DataInputStream(exchange.getRequestBody());
            int dataType = in.readInt();
            byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            GenericEvent event = new GenericEvent(bytes);
            if (dataType == DATA) {
                Sample sample = new Sample(event);
                Integer id = Integer.valueOf(sample.getSensorID());
                if (!samples.containsKey(id)) {
                    samples.put(id, new Vector<Sample>());
                }
                samples.get(id).addElement(sample);
                System.out.println("[Gateway] stored data of sensor " + id + " from "
                        + IEEEAddress.toDottedHex(sample.getSender()) + ": " + sample.getLength() + " bytes");
                out.writeInt(OK);
                out.writeInt(sensors.containsKey(id) ? samples.get(id).size() : REQUEST_META_DATA);
            } else if (dataType == METADATA) {
                Sensor sensor = ServletHandler.readMetaData(new MetaData(event));
                sensors.put(Integer.valueOf(sensor.getID()), sensor);
                System.out.println("[Gateway] stored metadata of sensor " + sensor.getID() + ": " + sensor.getName()
                        + ", " + sensor.getNumberValues() + " values");
                out.writeInt(OK);
                out.writeInt(sensors.size());
            } else {
                out.writeInt(INVALID_COMMAND_RESPONSE);
            }
        } catch (IOException | RuntimeException e) {
            out.writeInt(INVALID_BODY_RESPONSE);
        }
        exchange.sendResponseHeaders(200, answer.size());
        exchange.getResponseBody().write(answer.toByteArray());
        exchange.close();
    }
}
