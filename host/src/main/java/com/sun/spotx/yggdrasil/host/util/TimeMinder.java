/*
 * Checks each node event against the host clock and, when the event's timestamp is more than a
 * year behind, sends the sender a configuration event carrying the host's current time through the
 * switchboard.
 */
package com.sun.spotx.yggdrasil.host.util;

import com.sun.spotx.yggdrasil.nodeevent.Configuration;
import com.sun.spotx.yggdrasil.nodeevent.Event;
import com.sun.spotx.yggdrasil.nodeevent.EventListener;
import com.sun.spotx.yggdrasil.sensorframework.Switchboard;

import java.util.Hashtable;

public class TimeMinder implements EventListener {



    Hashtable beingSet = new Hashtable();

    public static final long SECOND = 1000;
    public static final long MINUTE = 60 * SECOND;
    public static final long HOUR   = 60 * MINUTE;
    public static final long DAY    = 24 * HOUR;
    public static final long YEAR   = 365 * DAY;

    long thresholdDelta = YEAR;


    public void handleNodeEvent(Event evt) {
        // A node reporting timestamp 0 is decades behind and gets a time set, while one a few
        // minutes behind does not. Future timestamps give a negative gap and never trigger.
        if((System.currentTimeMillis() - evt.getTimestamp()) > thresholdDelta) {
            sendTimeset(System.currentTimeMillis(), evt.getSender());
        }
    }
    public void sendTimeset(long time, long dest) {
        // time-set configuration
        Configuration config = new Configuration(327681);
        config.setDestination(dest);
        config.setTimestamp(time);
        Switchboard.getInstance().outbound(config);
    }





}
