/*
 * Adapts the LowPan radio layer to the Send interface and tags each packet with the protocol
 * number given to the constructor. The constructor also fetches the LowPan singleton and, on a
 * device, switches the receiver on. registerProtocol binds a protocol manager to that same number.
 */
package org.evleto.radio;

import com.sun.spot.peripheral.ChannelBusyException;
import com.sun.spot.peripheral.NoAckException;
import com.sun.spot.peripheral.radio.IProtocolManager;
import com.sun.spot.peripheral.radio.LowPan;
import com.sun.spot.peripheral.radio.RadioFactory;

/**
 * Implements the Send interface using the LowPan layer to send messages.
 *
 */
public class LowPanAdapter implements Send {

    private static final boolean DEBUG = false;
    /**
     * Size of each buffer that getPayload hands out, also reported by getMaxLength.
     */
    private static final int MAX_PAYLOAD_LEN = 50;
    private LowPan lowPan;
    private byte protocolNum;

    public LowPanAdapter(byte protocolNum) {
        this.protocolNum = protocolNum;
        lowPan = (LowPan) LowPan.getInstance();
        if (!RadioFactory.isRunningOnHost()) {                    // turn on receiver
            RadioFactory.getRadioPolicyManager().setRxOn(true);
        }
    }

    public void registerProtocol(IProtocolManager protocolManager) {
        lowPan.registerProtocol(protocolNum, protocolManager);
    }

    /**
     * Failures from either path, NoAckException or ChannelBusyException, propagate to the caller
     * unhandled.
     */
    public void send(long dst, byte[] payload, int offset, int len) throws NoAckException, ChannelBusyException{
        // 0xFFFF is the broadcast address
        if(dst == 65535L) {
            lowPan.sendBroadcast(protocolNum, payload, offset, len, 0);
        } else {
            lowPan.sendWithoutMeshingOrFragmentation(protocolNum, dst, payload, offset, len);
        }
    }

    /**
     * Each call allocates a fresh zeroed array.
     */
    public byte[] getPayload() {
        return new byte[MAX_PAYLOAD_LEN];
    }

    public int getOffset() {
        return 0;
    }

    public int getMaxLength() {
        return MAX_PAYLOAD_LEN;
    }

}
