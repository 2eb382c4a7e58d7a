/*
 * Stand-in (stubs/) for the device's radiostream:// connections: radiostream://ADDR:PORT is a byte
 * stream between this node and ADDR, which opens radiostream://<this node>:PORT in turn. Flushed
 * bytes go to ADDR as acknowledged frames over the stand-in LowPan; bytes that arrive before the
 * stream is opened wait for it.
 */
package com.sun.squawk.io.j2me.radiostream;

import com.sun.spot.io.j2me.radiostream.RadiostreamConnection;
import com.sun.spot.peripheral.radio.IProtocolManager;
import com.sun.spot.peripheral.radio.LowPan;
import com.sun.spot.peripheral.radio.LowPanHeaderInfo;
import com.sun.spot.util.IEEEAddress;
import com.sun.squawk.io.ConnectionBase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connection;

public class Protocol extends ConnectionBase implements RadiostreamConnection {

    private static final byte RADIOSTREAM_PROTOCOL = 101;
    private static final int FRAME_DATA = 1000;
    /**
     * The buffers are kept per peer and port for the whole process. Close is the empty one from
     * ConnectionBase, so it never removes them, and reopening the same ADDR:PORT sees any unread
     * bytes, whereas the SDK's close ends the stream.
     */
    private static final Hashtable inbound = new Hashtable();
    private static LowPan lowPan;

    private long peer;
    private int port;
    private long timeout = 0;
    private Inbound in;

    public Connection open(String protocol, String name, int mode, boolean timeouts) throws IOException {
        int colon = name.lastIndexOf(':');
        if (!name.startsWith("//") || colon < 3) {
            throw new IllegalArgumentException("bad radiostream address " + protocol + ":" + name);
        }
        peer = IEEEAddress.toLong(name.substring(2, colon));
        port = Integer.parseInt(name.substring(colon + 1));
        joinAir();
        in = inbound(peer, port);
        return this;
    }

    private static synchronized void joinAir() {
        if (lowPan == null) {
            lowPan = (LowPan) LowPan.getInstance();
            lowPan.registerProtocol(RADIOSTREAM_PROTOCOL, new IProtocolManager() {
                public void processIncomingData(byte[] payload, LowPanHeaderInfo info) {
                    inbound(info.sourceAddress, payload[0] & 0xFF).add(payload);
                }
            });
        }
    }

    private static Inbound inbound(long peer, int port) {
        synchronized (inbound) {
            String key = IEEEAddress.toDottedHex(peer) + ":" + port;
            Inbound stream = (Inbound) inbound.get(key);
            if (stream == null) {
                stream = new Inbound();
                inbound.put(key, stream);
            }
            return stream;
        }
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public InputStream openInputStream() {
        return new InputStream() {
            public int read() throws IOException {
                return in.read(timeout);
            }

            public int available() {
                return in.available();
            }
        };
    }

    public OutputStream openOutputStream() {
        return new OutputStream() {
            private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

            public void write(int b) throws IOException {
                pending.write(b);
                if (pending.size() >= FRAME_DATA) {
                    flush();
                }
            }

            public void flush() throws IOException {
                if (pending.size() > 0) {
                    byte[] data = pending.toByteArray();
                    pending.reset();
                    byte[] frame = new byte[data.length + 1];
                    frame[0] = (byte) port;
                    System.arraycopy(data, 0, frame, 1, data.length);
                    lowPan.sendWithoutMeshingOrFragmentation(RADIOSTREAM_PROTOCOL, peer, frame, 0, frame.length);
                }
            }

            public void close() throws IOException {
                flush();
            }
        };
    }

    /** The bytes received from one peer on one port, in order. */
    private static class Inbound {
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();
        private byte[] bytes = new byte[0];
        private int next;

        synchronized void add(byte[] frame) {
            received.write(frame, 1, frame.length - 1);
            notifyAll();
        }

        synchronized int available() {
            return bytes.length - next + received.size();
        }

        synchronized int read(long timeout) throws IOException {
            long end = System.currentTimeMillis() + timeout;
            while (next == bytes.length) {
                if (received.size() > 0) {
                    bytes = received.toByteArray();
                    received.reset();
                    next = 0;
                    break;
                }
                long left = end - System.currentTimeMillis();
                if (timeout > 0 && left <= 0) {
                    throw new IOException("radiostream read timed out");
                }
                try {
                    wait(timeout > 0 ? left : 0);
                } catch (InterruptedException e) {
                    throw new IOException("radiostream read interrupted");
                }
            }
            return bytes[next++] & 0xFF;
        }
    }
}
