/*
 * Reports the health of the Switchboard as a sensor that samples two counters: ack resends and
 * events still awaiting an ack. The counters are copied from the Switchboard in power_on, so each
 * sample carries the values from the last power_on or read_sample. sample and read_sample must
 * write and read the two ints in the same order, resends first.
 */
package com.sun.spotx.yggdrasil.sensorframework;

import com.sun.spotx.yggdrasil.nodeevent.Sample;

import java.io.IOException;

public class YggdrasilStats extends Sensor{
    int waiting = 0;
    int resends = 0;

    
    public YggdrasilStats() {
        super("Yggdrasil Health");
    }

    @Override
    public void user_setup() {
        addSensorValue("resends", "count", 0.0, -1.0, 1.0, 0.0);
        addSensorValue("ack overflow", "count", 0.0, -1.0, 1.0, 0.0);
    }

    @Override
    public void power_on() {
        // Both counters are taken through getStats, which returns 0 for an unknown code.
        waiting = Switchboard.getInstance().getStats(Switchboard.WAITING_ACK);
        resends = Switchboard.getInstance().getStats(Switchboard.RESEND_COUNT);
    }

    public void sample() throws IOException {
        Sample sample = createSample();
        sample.writeInt(resends);
        sample.writeInt(waiting);
        sendSample(sample);
    }

    public void read_sample(Sample sample) throws java.io.IOException{
        resends = sample.readInt();
        waiting = sample.readInt();
    }
    @Override
    public void power_off() {

    }
}
