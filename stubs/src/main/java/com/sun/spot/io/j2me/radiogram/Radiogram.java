/*
 * Stand-in (stubs/) for the device SDK's radiogram: a datagram of up to 1260 bytes. Writes append
 * to the data, reads run from the start of it; a received radiogram's address is its sender's.
 */
package com.sun.spot.io.j2me.radiogram;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.microedition.io.Datagram;

public class Radiogram implements Datagram {

    public static final int MAX_LENGTH = 1260;

    private final byte[] data = new byte[MAX_LENGTH];
    private int length;
    private int readIndex;
    private String address;

    public Radiogram(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public int getLength() {
        return length;
    }

    /** Empties the radiogram. */
    public void reset() {
        length = readIndex = 0;
    }

    /** Rewinds reading to the start of the data. */
    public void resetRead() {
        readIndex = 0;
    }

    public byte readByte() throws IOException {
        return reading(1).get();
    }

    public int readInt() throws IOException {
        return reading(4).getInt();
    }

    public long readLong() throws IOException {
        return reading(8).getLong();
    }

    public void readFully(byte[] buffer, int offset, int len) throws IOException {
        reading(len).get(buffer, offset, len);
    }

    public void writeInt(int value) throws IOException {
        writing(4).putInt(value);
    }

    public void writeLong(long value) throws IOException {
        writing(8).putLong(value);
    }

    public void write(byte[] buffer, int offset, int len) throws IOException {
        writing(len).put(buffer, offset, len);
    }

    private ByteBuffer reading(int n) throws EOFException {
        if (n < 0 || readIndex + n > length) {
            throw new EOFException("read past the end of the radiogram");
        }
        readIndex += n;
        return ByteBuffer.wrap(data, readIndex - n, n);
    }

    private ByteBuffer writing(int n) throws IOException {
        if (length + n > data.length) {
            throw new IOException("radiogram is full");
        }
        length += n;
        return ByteBuffer.wrap(data, length - n, n);
    }

    /** The data as it goes on the air, after the port byte. */
    public byte[] frame(int port) {
        byte[] frame = new byte[length + 1];
        frame[0] = (byte) port;
        System.arraycopy(data, 0, frame, 1, length);
        return frame;
    }

    /** Refills this radiogram with a frame received from an address. */
    public void received(byte[] frame, String from) {
        reset();
        System.arraycopy(frame, 1, data, 0, frame.length - 1);
        length = frame.length - 1;
        address = from;
    }
}
