/*
 * Stand-in (stubs/) for the device SDK's radio policy manager type.
 */
package com.sun.spot.peripheral.radio;

public interface IRadioPolicyManager {
    public long getIEEEAddress();
    public void setRxOn(boolean on);
    public boolean isRadioReceiverOn();
    public short getPanId();
    public int getChannelNumber();
}
