/*
 * A datagram backed by a CTP frame buffer. Header values decoded by CtpConnection sit in public
 * fields, and payload bytes are read and written in place through DataInputStream and
 * DataOutputStream wrappers around two inner streams. Reading advances payloadIndex toward
 * endOfDataIndex, writing advances endOfDataIndex toward the end of the buffer, and offset marks
 * where data begins after the header. The inner streams read the packet's fields on every call, so
 * the connection can swap in a new buffer and indices without rebuilding them.
 */
package com.sun.spot.io.j2me.ctp;

import com.sun.spot.util.IEEEAddress;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Datagram;

public class CtpPacket implements Datagram {
    
    /**
     * Values decoded from the frame header by the connection; changing them does not alter the
     * buffer.
     */
    public int option;
    public int thl;
    public int etx;
    public long origin;
    public int seqno;
    public int type;
        
    /**
     * Header bytes start at index 0, data starts at offset, and written data ends just before
     * endOfDataIndex.
     */
    public byte[] payload;
    public int offset;
    public int payloadIndex;  // the current index
    public int endOfDataIndex;

    private static class RadiogramInputStream extends InputStream {

        private final CtpPacket packet;

        private RadiogramInputStream(CtpPacket packet) {
            this.packet = packet;
        }

        public int read() {
            // Returning -1 at the end makes DataInputStream throw EOFException for reads that need
            // more bytes.
            if (packet.payloadIndex >= packet.endOfDataIndex) {
                return -1;
            }

            // Masking keeps a stored 0xFF as 255, so it is not mistaken for the end-of-stream
            // value -1.
            return packet.payload[packet.payloadIndex++] & 0xFF;
        }

        /**
         * Drops the buffer from the packet itself, so both streams of this packet lose it.
         */
        public void close() throws IOException {
            packet.payload = null;
            super.close();
        }
        
        public int available() {
            return packet.endOfDataIndex - packet.payloadIndex;
        }
        
        /**
         * Rewinds reading to the start of the data rather than to a mark; the write position is
         * untouched.
         */
        public void reset() {
            packet.payloadIndex = packet.offset;
        }
    }
    
    private static class RadiogramOutputStream extends OutputStream {
        
        private final CtpPacket packet;
        
        private RadiogramOutputStream(CtpPacket packet) {
            this.packet = packet;
        }

        public void write(int b) {
            // Capacity is the whole buffer. With a 100-byte buffer and endOfDataIndex at 100, the
            // next write throws.
            if (packet.endOfDataIndex >= packet.payload.length) {
                throw new IndexOutOfBoundsException(packet.endOfDataIndex + 
                        ">=" + packet.payload.length + " Radiogram is full");
            }
            packet.payload[packet.endOfDataIndex++] = (byte) b;
        }
        
        public void close() throws IOException {
            packet.payload = null;
            super.close();
        }
    }

    /**
     * Built once per packet and bound to it for its lifetime; all read and write methods below
     * delegate to these.
     */
    DataInputStream in = new DataInputStream(new RadiogramInputStream(this));
    DataOutputStream out = new DataOutputStream(new RadiogramOutputStream(this));
            
    /**
     * Formats the decoded origin, not an address set through setAddress.
     */
    public String getAddress() {
        return IEEEAddress.toDottedHex(origin);
    }

    public int getEtx() {
        return etx;
    }
    
    public int getOption() {
        return option;
    }
    
    public int getOriginSeqNo() {
        return seqno;
    }
    
    public int getThl() {
        return thl;
    }
    
    public int getType() {
        return type;
    }

    /**
     * Returns the whole buffer, header included; data begins at getOffset.
     */
    public byte[] getData() {
        return payload;
    }

    /**
     * With offset H and one writeInt, endOfDataIndex is H+4, so this returns 4.
     */
    public int getLength() {
        return endOfDataIndex - offset;
    }

    public int getOffset() {
        return offset;
    }

    public void reset() {
        // Empties the packet: nothing is left to read, and writing restarts just after the header.
        payloadIndex = endOfDataIndex = offset;
    }

    public void setAddress(String address) throws IOException {
        
    }

    public void setAddress(Datagram address) {
        
    }

    public void setData(byte[] data, int offset, int length) {
        
    }

    public void setLength(int length) {
        
    }

    public boolean readBoolean() throws IOException {
        return in.readBoolean();
    }

    public byte readByte() throws IOException {
        return in.readByte();
    }

    public char readChar() throws IOException {
        return in.readChar();
    }

    public double readDouble() throws IOException {
        return in.readDouble();
    }

    public float readFloat() throws IOException {
        return in.readFloat();
    }

    public void readFully(byte[] buffer) throws IOException {
        in.readFully(buffer);
    }

    public void readFully(byte[] buffer, int offset, int length) throws IOException {
        in.readFully(buffer, offset, length);
    }

    public int readInt() throws IOException {
        return in.readInt();
    }

    public long readLong() throws IOException {
        return in.readLong();
    }

    public short readShort() throws IOException {
        return in.readShort();
    }

    public String readUTF() throws IOException {
        return in.readUTF();
    }

    public int readUnsignedByte() throws IOException {
        return in.readUnsignedByte();
    }

    public int readUnsignedShort() throws IOException {
        return in.readUnsignedShort();
    }

    public int skipBytes(int n) throws IOException {
        return in.skipBytes(n);
    }

    public void write(int b) throws IOException {
        out.write(b);
    }

    public void write(byte[] buffer) throws IOException {
        out.write(buffer);
    }

    public void write(byte[] buffer, int offset, int length) throws IOException {
        out.write(buffer, offset, length);
    }

    public void writeBoolean(boolean value) throws IOException {
        out.writeBoolean(value);
    }

    public void writeByte(int value) throws IOException {
        out.writeByte(value);
    }

    public void writeChar(int value) throws IOException {
        out.writeChar(value);
    }

    public void writeChars(String value) throws IOException {
        out.writeChars(value);
    }

    public void writeDouble(double value) throws IOException {
        out.writeDouble(value);
    }

    public void writeFloat(float value) throws IOException {
        out.writeFloat(value);
    }

    public void writeInt(int value) throws IOException {
        out.writeInt(value);
    }

    public void writeLong(long value) throws IOException {
        out.writeLong(value);
    }

    public void writeShort(int value) throws IOException {
        out.writeShort(value);
    }

    public void writeUTF(String value) throws IOException {
        out.writeUTF(value);
    }

}
