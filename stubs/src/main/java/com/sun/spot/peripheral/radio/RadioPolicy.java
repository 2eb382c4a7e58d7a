/*
 * Stand-in (stubs/) for the device SDK's radio policy values.
 */
package com.sun.spot.peripheral.radio;

public class RadioPolicy {
    public static final RadioPolicy ON = new RadioPolicy("ON");
    public static final RadioPolicy OFF = new RadioPolicy("OFF");
    public static final RadioPolicy AUTOMATIC = new RadioPolicy("AUTOMATIC");

    private final String name;

    private RadioPolicy(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
