/*
 * Stand-in (stubs/) for the device's over-the-air command server. Nothing is deployed over the air
 * here; it only keeps the settings the project gives it.
 */
package com.sun.spot.peripheral.ota;

public class OTACommandServer {

    private static final OTACommandServer instance = new OTACommandServer();
    private byte subType;
    private boolean suspended;

    public static OTACommandServer getInstance() {
        return instance;
    }

    public void setSubType(byte subType) {
        this.subType = subType;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }
}
