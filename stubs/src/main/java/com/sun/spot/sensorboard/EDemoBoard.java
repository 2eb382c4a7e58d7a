/*
 * Stand-in (stubs/) for the eDemo sensor board. Its eight LEDs print their colour and on/off
 * changes to standard output; the readings are the ones this run was given:
 *   -Dspot.temperature=CELSIUS   -Dspot.light=VALUE
 */
package com.sun.spot.sensorboard;

import com.sun.spot.sensorboard.peripheral.ILightSensor;
import com.sun.spot.sensorboard.peripheral.ITemperatureInput;
import com.sun.spot.sensorboard.peripheral.ITriColorLED;
import com.sun.spot.sensorboard.peripheral.LEDColor;

import java.io.IOException;

public class EDemoBoard {

    private static final EDemoBoard instance = new EDemoBoard();
    private final ITriColorLED[] leds = new ITriColorLED[8];

    private EDemoBoard() {
        for (int i = 0; i < leds.length; i++) {
            leds[i] = new Led(i + 1);
        }
    }

    public static EDemoBoard getInstance() {
        return instance;
    }

    public ITriColorLED[] getLEDs() {
        return leds;
    }

    /**
     * Each call returns a new reader of the spot.temperature setting instead of the board's
     * sensor. A missing setting gives an IOException and a non-numeric one a
     * NumberFormatException.
     */
    public ITemperatureInput getADCTemperature() {
        return new ITemperatureInput() {
            public double getCelsius() throws IOException {
                return Double.parseDouble(reading("spot.temperature"));
            }
        };
    }

    /**
     * Likewise reads the spot.light setting as an integer instead of the sensor.
     */
    public ILightSensor getLightSensor() {
        return new ILightSensor() {
            public int getAverageValue() throws IOException {
                return Integer.parseInt(reading("spot.light"));
            }
        };
    }

    private static String reading(String setting) throws IOException {
        String value = System.getProperty(setting);
        if (value == null) {
            throw new IOException("no reading: start the node with -D" + setting + "=VALUE");
        }
        return value.trim();
    }

    private static class Led implements ITriColorLED {
        private final int number;
        private LEDColor color = LEDColor.RED;
        private boolean on;

        Led(int number) {
            this.number = number;
        }

        public void setColor(LEDColor newColor) {
            if (newColor != color && on) {
                System.out.println("[LED " + number + "] " + newColor + " on");
            }
            color = newColor;
        }

        public void setOn() {
            if (!on) {
                System.out.println("[LED " + number + "] " + color + " on");
            }
            on = true;
        }

        public void setOff() {
            if (on) {
                System.out.println("[LED " + number + "] " + color + " off");
            }
            on = false;
        }
    }
}
