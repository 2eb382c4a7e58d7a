package org.evleto.ctp.forwarder;

import com.sun.spot.util.Utils;

/**
 * A utility class to read and write the network header bytes of a CTP packet payload
 * 
 * Options      byte 0  1 byte
 * THL          byte 1  1 byte
 * ETX          byte 2  2 bytes
 * Origin       byte 4  8 bytes
 * OSN          byte 12 1 bytes
 * Type         byte 13 1 bytes
 * 
 */
public class CtpNetworkHeader 
{
	/**
	 * This equals the field sizes summed, 1 + 1 + 2 + 8 + 1 + 1 = 14, which is also TYPE_OFFSET +
	 * 1.
	 */
	public static final int LENGTH = 14;

    /**
     * Offsets are relative to the header start. Each accessor adds the caller's offset and has no
     * bounds check, so the array must hold offset + 14 bytes.
     */
    private static final int OPTIONS_OFFSET = 0;
    private static final int THL_OFFSET = OPTIONS_OFFSET + 1;
    private static final int ETX_OFFSET = THL_OFFSET + 1;
    private static final int ORIGIN_OFFSET = ETX_OFFSET + 2;
    private static final int ORIGIN_SEQ_NO_OFFSET = ORIGIN_OFFSET + 8;
    private static final int TYPE_OFFSET = ORIGIN_SEQ_NO_OFFSET + 1;
	
	// Options

    public static synchronized int getOptions(byte[] payload, int offset)
    {
        // Static synchronized methods all lock the class, so any two accessors exclude each other
        // even on different arrays. The mask reads a byte as 0 to 255, so 0xF0 gives 240, not -16.
        return 0xff & payload[offset + OPTIONS_OFFSET];
    }

    public static synchronized void setOptions(byte[] payload, int offset, int value)
    {
        // Only the low 8 bits are kept, so 300 reads back as 44.
        payload[offset + OPTIONS_OFFSET] = (byte)(0xff & value);
    }

    // Hop limit
    
    public static synchronized int getThl(byte[] payload, int offset)
    {
        return 0xff & payload[offset + THL_OFFSET];
    }

    public static synchronized void setThl(byte[] payload, int offset, int value)
    {
        payload[offset + THL_OFFSET] = (byte)(0xff & value);
    }

    // Expected transmissions
    
    public static synchronized int getEtx(byte[] payload, int offset)
    {
        final int hibyte = 0xff & payload[offset + ETX_OFFSET];
        final int lobyte = 0xff & payload[offset + ETX_OFFSET+1];

        // Big-endian: bytes 0x01 then 0x2C give 300.
        return hibyte << 8 | lobyte;
    }

    public static synchronized void setEtx(byte[] payload, int offset, int value)
    {
        // Bits above 16 are dropped, so 70000 is stored as 4464.
        payload[offset + ETX_OFFSET] =     (byte)((value & 0xff00) >> 8);
        payload[offset + ETX_OFFSET + 1] = (byte)(value & 0xff);
    }

    // Address of process that originated the packet
    
    public static synchronized long getOrigin(byte[] payload, int offset)
    {
        // The origin is eight bytes, read big-endian.
        return Utils.readBigEndLong(payload, ORIGIN_OFFSET + offset);
    }

    public static synchronized void setOrigin(byte[] payload, int offset, long value)
    {
        Utils.writeBigEndLong(payload, ORIGIN_OFFSET + offset, value);
    }

    // Sequence number of the origin process
    
    public static synchronized int getOriginSeqNo(byte[] payload, int offset)
    {
        return 0xff & payload[offset + ORIGIN_SEQ_NO_OFFSET];
    }

    public static synchronized void setOriginSeqNo(byte[] payload, int offset, int value)
    {
        payload[offset + ORIGIN_SEQ_NO_OFFSET] = (byte)(0xff & value);
    }
    
    // CTP Packet Type
    
    public static synchronized int getType(byte[] payload, int offset)
    {
        return 0xff & payload[offset + TYPE_OFFSET];
    }

    public static synchronized void setType(byte[] payload, int offset, int value)
    {
        payload[offset + TYPE_OFFSET] = (byte) (0xff & value);
    }
    
}
