/*
 * Stand-in (stubs/) for the eDemo board's temperature sensor type.
 */
package com.sun.spot.sensorboard.peripheral;

import java.io.IOException;

public interface ITemperatureInput {
    public double getCelsius() throws IOException;
}
