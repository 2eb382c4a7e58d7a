/*
 * A Sensor named "generic" whose power, setup and sampling overrides all have empty bodies, so
 * only its name is ever set.
 */
package com.sun.spotx.yggdrasil.sensorframework;

import com.sun.spotx.yggdrasil.nodeevent.EventFactory;
import com.sun.spotx.yggdrasil.nodeevent.Sample;

import java.io.IOException;

public class GenericSensor extends Sensor {

    public GenericSensor() {
        setName("generic");
    }

    public void power_on() {
    }

    public void user_setup() {
    }

    public void sample(EventFactory ef) throws IOException {
    }

    public void read_sample(Sample s) throws IOException {
    }

    public void power_off() {
    }
}
