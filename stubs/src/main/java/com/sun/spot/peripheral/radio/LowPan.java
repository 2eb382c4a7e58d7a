/*
 * Stand-in (stubs/) for the device's LowPan layer, and the air between the nodes.
 *
 * Frames travel as UDP datagrams on 127.0.0.1 only. Each node (one process) binds a free port and
 * writes it into a file named after its address in the air folder (-Dspot.air, default
 * <java.io.tmpdir>/spot-air), where the other nodes find it. A broadcast goes to every other node
 * in the folder; a unicast goes to the node with that address, whose stand-in acknowledges it: no
 * acknowledgement within ACK_WAIT ms, or an address that is not in the folder, is a
 * NoAckException. -Dspot.hears=A,B limits the addresses a node takes (and acknowledges) frames
 * from, so that a line of nodes can run on one machine.
 *
 * A frame is: kind (data or ack, 1 byte), protocol (1), source (8), destination (8),
 * sequence number (4), then the payload.
 */
package com.sun.spot.peripheral.radio;

import com.sun.spot.peripheral.NoAckException;
import com.sun.spot.peripheral.SpotFatalException;
import com.sun.spot.peripheral.radio.routing.interfaces.IRoutingManager;
import com.sun.spot.util.IEEEAddress;
import com.sun.spot.util.Queue;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class LowPan implements ILowPan {

    public static final long BROADCAST = 0xFFFFL;
    private static final int ACK_WAIT = 100;
    private static final byte DATA = 0;
    private static final byte ACK = 1;
    private static final int HEADER_LENGTH = 22;

    private static LowPan instance;

    private final long address;
    private final DatagramSocket socket;
    private final File air;
    private final File entry;
    private final Set<Long> hears;
    private final IProtocolManager[] protocols = new IProtocolManager[256];
    private final HashMap<Integer, Boolean> awaitingAck = new HashMap<>();
    private final Queue deliveries = new Queue();
    private int sequence;

    private final IRoutingManager routingManager = new IRoutingManager() {
        private boolean running;

        public boolean start() {
            return running = true;
        }

        public boolean stop() {
            running = false;
            return true;
        }

        public boolean isRunning() {
            return running;
        }
    };

    public static synchronized ILowPan getInstance() {
        if (instance == null) {
            instance = new LowPan();
        }
        return instance;
    }

    private LowPan() {
        address = RadioFactory.getRadioPolicyManager().getIEEEAddress();
        air = new File(System.getProperty("spot.air", new File(System.getProperty("java.io.tmpdir"), "spot-air").getPath()));
        entry = new File(air, IEEEAddress.toDottedHex(address));
        String heard = System.getProperty("spot.hears", "").trim();
        hears = heard.length() == 0 ? null : new HashSet<Long>();
        if (hears != null) {
            for (String a : heard.split(",")) {
                hears.add(Long.valueOf(IEEEAddress.toLong(a.trim())));
            }
        }
        try {
            socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            air.mkdirs();
            File tmp = File.createTempFile("node", ".tmp", air);
            Files.writeString(tmp.toPath(), Integer.toString(socket.getLocalPort()));
            Files.move(tmp.toPath(), entry.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new SpotFatalException("cannot join the air in " + air + ": " + e);
        }
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                if (portOf(entry) == socket.getLocalPort()) {
                    entry.delete();
                }
            }
        });
        startThread("radio receiver", new Runnable() {
            public void run() {
                receiveFrames();
            }
        });
        startThread("radio delivery", new Runnable() {
            public void run() {
                deliverFrames();
            }
        });
    }

    public void registerProtocol(byte protocolNum, IProtocolManager protocolManager) {
        protocols[protocolNum & 0xFF] = protocolManager;
    }

    public IRoutingManager getRoutingManager() {
        return routingManager;
    }

    /** Sends the frame to every other node in the air folder; nothing is acknowledged. */
    public void sendBroadcast(byte protocolNum, byte[] payload, int offset, int length, int hops) {
        // The hops argument is ignored in this stub: a broadcast reaches only the nodes listed in
        // the air folder, in one step. In the device SDK, hops limits how far a broadcast is
        // relayed over the mesh.
        File[] nodes = air.listFiles();
        byte[] frame = frame(DATA, protocolNum, BROADCAST, 0, payload, offset, length);
        for (int i = 0; nodes != null && i < nodes.length; i++) {
            int port = portOf(nodes[i]);
            if (port > 0 && !nodes[i].equals(entry)) {
                transmit(port, frame);
            }
        }
    }

    /** Sends the frame to one node and waits for its acknowledgement. */
    public void sendWithoutMeshingOrFragmentation(byte protocolNum, long dest, byte[] payload, int offset, int length)
            throws NoAckException {
        int port = portOf(new File(air, IEEEAddress.toDottedHex(dest)));
        if (port <= 0) {
            throw new NoAckException("no node " + IEEEAddress.toDottedHex(dest) + " on the air");
        }
        synchronized (awaitingAck) {
            Integer seq = Integer.valueOf(++sequence);
            awaitingAck.put(seq, Boolean.FALSE);
            try {
                transmit(port, frame(DATA, protocolNum, dest, seq.intValue(), payload, offset, length));
                long end = System.currentTimeMillis() + ACK_WAIT;
                while (!awaitingAck.get(seq).booleanValue()) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) {
                        throw new NoAckException("no ack from " + IEEEAddress.toDottedHex(dest));
                    }
                    awaitingAck.wait(left);
                }
            } catch (InterruptedException e) {
                throw new NoAckException("interrupted while waiting for an ack");
            } finally {
                awaitingAck.remove(seq);
            }
        }
    }

    private byte[] frame(byte kind, byte protocolNum, long dest, int seq, byte[] payload, int offset, int length) {
        ByteBuffer frame = ByteBuffer.allocate(HEADER_LENGTH + length);
        frame.put(kind).put(protocolNum).putLong(address).putLong(dest).putInt(seq);
        frame.put(payload, offset, length);
        return frame.array();
    }

    private void transmit(int port, byte[] frame) {
        try {
            socket.send(new DatagramPacket(frame, frame.length, InetAddress.getLoopbackAddress(), port));
        } catch (IOException e) {
            // lost in the air, as a radio frame may be
        }
    }

    private static int portOf(File node) {
        try {
            return Integer.parseInt(Files.readString(node.toPath(), StandardCharsets.US_ASCII).trim());
        } catch (IOException | NumberFormatException e) {
            return -1;
        }
    }

    private void receiveFrames() {
        byte[] buffer = new byte[65536];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            ByteBuffer frame = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
            byte kind = frame.get();
            byte protocolNum = frame.get();
            long source = frame.getLong();
            long dest = frame.getLong();
            int seq = frame.getInt();
            if (kind == ACK) {
                synchronized (awaitingAck) {
                    if (awaitingAck.containsKey(Integer.valueOf(seq))) {
                        awaitingAck.put(Integer.valueOf(seq), Boolean.TRUE);
                        awaitingAck.notifyAll();
                    }
                }
                continue;
            }
            if ((hears != null && !hears.contains(Long.valueOf(source))) || (dest != address && dest != BROADCAST)) {
                continue;
            }
            if (dest == address) {
                byte[] ack = frame(ACK, protocolNum, source, seq, buffer, 0, 0);
                transmit(packet.getPort(), ack);
            }
            LowPanHeaderInfo info = new LowPanHeaderInfo();
            info.sourceAddress = info.originator = source;
            info.destinationAddress = dest;
            // Link quality is fixed at 255 in this stub for every frame; on the device it is
            // measured by the radio for each received frame.
            info.linkQuality = 255;
            byte[] payload = new byte[frame.remaining()];
            frame.get(payload);
            deliveries.put(new Object[] {Byte.valueOf(protocolNum), payload, info});
        }
    }

    private void deliverFrames() {
        while (true) {
            Object[] delivery = (Object[]) deliveries.get();
            IProtocolManager manager = protocols[((Byte) delivery[0]).byteValue() & 0xFF];
            if (manager != null) {
                try {
                    manager.processIncomingData((byte[]) delivery[1], (LowPanHeaderInfo) delivery[2]);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    private static void startThread(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
    }
}
