/*
 * Stand-in (stubs/) for the eDemo board's light sensor type.
 */
package com.sun.spot.sensorboard.peripheral;

import java.io.IOException;

public interface ILightSensor {
    public int getAverageValue() throws IOException;
}
