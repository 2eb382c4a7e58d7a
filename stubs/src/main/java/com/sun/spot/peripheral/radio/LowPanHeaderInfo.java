/*
 * Stand-in (stubs/) for the header of a received LowPan frame.
 */
package com.sun.spot.peripheral.radio;

public class LowPanHeaderInfo {
    public long sourceAddress;
    /** 0xFFFF for a broadcast, otherwise the receiver's own address. */
    public long destinationAddress;
    public long originator;
    public int linkQuality;
}
