package org.evleto.radio;

import com.sun.spot.peripheral.ChannelBusyException;
import com.sun.spot.peripheral.NoAckException;

/**
 * Callers fill the buffer from getPayload() starting at getOffset(), writing at most
 * getMaxLength() bytes.
 */
public interface Send {

    public byte[] getPayload();
    public int getOffset();
    public int getMaxLength();
    /**
     * Send message with specified payload to the specified destination address.
     * @param dst
     * @param payload
     * @param offset
     * @param length
     */
    public void send(long dst, byte[] payload, int offset, int length) throws NoAckException, ChannelBusyException;

}
