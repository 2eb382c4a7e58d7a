/*
 * Stand-in (stubs/) for the device's radiogram:// connections, carried over the stand-in LowPan.
 *   radiogram://:PORT           receives the unicasts to this node and the broadcasts on PORT
 *   radiogram://ADDR:PORT       sends to ADDR (acknowledged, or a NoAckException)
 *   radiogram://broadcast:PORT  broadcasts (so does the address 0000.0000.0000.FFFF)
 * Radio policies are recorded and printed, not enforced: the receiver stays on.
 */
package com.sun.squawk.io.j2me.radiogram;

import com.sun.spot.io.j2me.radiogram.Radiogram;
import com.sun.spot.io.j2me.radiogram.RadiogramConnection;
import com.sun.spot.peripheral.radio.IProtocolManager;
import com.sun.spot.peripheral.radio.LowPan;
import com.sun.spot.peripheral.radio.LowPanHeaderInfo;
import com.sun.spot.peripheral.radio.RadioPolicy;
import com.sun.spot.util.IEEEAddress;
import com.sun.spot.util.Queue;
import com.sun.squawk.io.ConnectionBase;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.Datagram;

public class Protocol extends ConnectionBase implements RadiogramConnection {

    private static final byte RADIOGRAM_PROTOCOL = 100;
    private static final Hashtable servers = new Hashtable();
    private static LowPan lowPan;

    private String name;
    private String address;
    private int port;
    private boolean broadcast;
    private boolean closed;
    private RadioPolicy policy = RadioPolicy.AUTOMATIC;
    private int maxBroadcastHops;
    private final Queue incoming = new Queue();

    public Connection open(String protocol, String name, int mode, boolean timeouts) throws IOException {
        this.name = protocol + ":" + name;
        int colon = name.lastIndexOf(':');
        if (!name.startsWith("//") || colon < 0) {
            throw new IllegalArgumentException("bad radiogram address " + this.name);
        }
        String addr = name.substring(2, colon);
        port = Integer.parseInt(name.substring(colon + 1));
        if (port < 0 || port > 255) {
            throw new IllegalArgumentException("bad radiogram port " + this.name);
        }
        broadcast = addr.equals("broadcast") || (addr.length() > 0 && IEEEAddress.toLong(addr) == LowPan.BROADCAST);
        address = addr.length() == 0 || broadcast ? null : IEEEAddress.toDottedHex(IEEEAddress.toLong(addr));
        joinAir();
        // Only server connections (no address) are registered here, so receive on a client
        // connection waits until that connection is closed; in the device SDK a client connection
        // also receives radiograms from its peer.
        if (addr.length() == 0) {
            synchronized (servers) {
                if (servers.containsKey(Integer.valueOf(port))) {
                    throw new IllegalArgumentException("radiogram port " + port + " is already open");
                }
                servers.put(Integer.valueOf(port), this);
            }
        }
        return this;
    }

    private static synchronized void joinAir() {
        if (lowPan == null) {
            lowPan = (LowPan) LowPan.getInstance();
            lowPan.registerProtocol(RADIOGRAM_PROTOCOL, new IProtocolManager() {
                public void processIncomingData(byte[] payload, LowPanHeaderInfo info) {
                    Protocol server = (Protocol) servers.get(Integer.valueOf(payload[0] & 0xFF));
                    if (server != null) {
                        server.incoming.put(new Object[] {payload, IEEEAddress.toDottedHex(info.sourceAddress)});
                    }
                }
            });
        }
    }

    public int getMaximumLength() {
        return Radiogram.MAX_LENGTH;
    }

    /**
     * The size is only checked against the maximum and otherwise ignored, unlike the CLDC
     * newDatagram, which creates a datagram of the requested size.
     */
    public Datagram newDatagram(int size) {
        if (size > Radiogram.MAX_LENGTH) {
            throw new IllegalArgumentException("a radiogram holds at most " + Radiogram.MAX_LENGTH + " bytes");
        }
        return new Radiogram(address);
    }

    public void send(Datagram datagram) throws IOException {
        checkOpen();
        byte[] frame = ((Radiogram) datagram).frame(port);
        if (broadcast) {
            lowPan.sendBroadcast(RADIOGRAM_PROTOCOL, frame, 0, frame.length, maxBroadcastHops);
        } else {
            lowPan.sendWithoutMeshingOrFragmentation(RADIOGRAM_PROTOCOL, IEEEAddress.toLong(datagram.getAddress()),
                    frame, 0, frame.length);
        }
    }

    /** Waits for the next radiogram on this server connection's port. */
    public void receive(Datagram datagram) throws IOException {
        Object[] frame;
        do {
            checkOpen();
            frame = (Object[]) incoming.get(500);
        } while (frame == null);
        ((Radiogram) datagram).received((byte[]) frame[0], (String) frame[1]);
    }

    public void setMaxBroadcastHops(int hops) {
        maxBroadcastHops = hops;
    }

    public void setRadioPolicy(RadioPolicy newPolicy) {
        if (newPolicy != policy) {
            System.out.println("[Radio] " + name + " radio policy " + newPolicy);
        }
        policy = newPolicy;
    }

    public void close() {
        closed = true;
        synchronized (servers) {
            if (servers.get(Integer.valueOf(port)) == this) {
                servers.remove(Integer.valueOf(port));
            }
        }
    }

    private void checkOpen() throws IOException {
        if (closed) {
            throw new IOException(name + " is closed");
        }
    }
}
