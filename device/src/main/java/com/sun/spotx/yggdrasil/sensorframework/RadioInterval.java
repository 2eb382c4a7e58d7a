/*
 * On each absolute period, turns the radio on through the Switchboard, blocks for duration
 * milliseconds, then turns it off.
 */
package com.sun.spotx.yggdrasil.sensorframework;

import com.sun.spot.util.Utils;
import com.sun.spotx.yggdrasil.taskmanager.AbsolutePeriodTask;

public class RadioInterval extends AbsolutePeriodTask {

    private int duration = 5 * 60 * 1000; // Default duration of 5 minutes

    public RadioInterval(int hour, int minute, int period, int d) {
        super("RadioInterval", hour, minute, period);
        duration = d;
        // Creates the Switchboard singleton early; the result is discarded.
        Switchboard.getInstance();
    }

    public void performTask() {
        Switchboard.getInstance().turnRadioOn();
        Utils.sleep(duration);
        Switchboard.getInstance().turnRadioOff();

    }
}
