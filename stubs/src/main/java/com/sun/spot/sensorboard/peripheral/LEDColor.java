/*
 * Stand-in (stubs/) for the eDemo board's LED colours.
 */
package com.sun.spot.sensorboard.peripheral;

/**
 * Only three colours are defined here, while the SDK's LEDColor has more.
 */
public class LEDColor {
    public static final LEDColor RED = new LEDColor("RED");
    public static final LEDColor GREEN = new LEDColor("GREEN");
    public static final LEDColor BLUE = new LEDColor("BLUE");

    private final String name;

    private LEDColor(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
