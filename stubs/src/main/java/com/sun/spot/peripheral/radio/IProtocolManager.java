/*
 * Stand-in (stubs/) for the device SDK's LowPan protocol handler type.
 */
package com.sun.spot.peripheral.radio;

public interface IProtocolManager {
    public void processIncomingData(byte[] payload, LowPanHeaderInfo headerInfo);
}
