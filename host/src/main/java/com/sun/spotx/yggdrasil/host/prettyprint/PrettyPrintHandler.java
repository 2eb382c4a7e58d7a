/*
 * Prints each node event it receives to standard output, with every line carrying a fixed prefix.
 * For each event it shows the host arrival time and the event's own timestamp, then the content.
 * Data events are wrapped in a Sample and read value by value in a layout chosen by sensor ID:
 * three doubles, four ints, or a long then two ints. Other sensor IDs and other event types only
 * have their number printed. The constructor reads and prints the local radio address, and reset,
 * start and stop just report success.
 */
package com.sun.spotx.yggdrasil.host.prettyprint;

import com.sun.spot.peripheral.radio.RadioFactory;
import com.sun.spot.util.IEEEAddress;
import com.sun.spotx.yggdrasil.nodeevent.Event;
import com.sun.spotx.yggdrasil.nodeevent.EventHandler;
import com.sun.spotx.yggdrasil.nodeevent.EventListener;
import com.sun.spotx.yggdrasil.nodeevent.Sample;

import java.util.Calendar;
import java.util.Date;

public class PrettyPrintHandler implements EventHandler {

    private long ourAddr = 0;

    public PrettyPrintHandler() {
        System.out.println("PrettyPrintHandler Activated");

        //save our own radio address
        ourAddr = RadioFactory.getRadioPolicyManager().getIEEEAddress();

        System.out.println("Our radio address = " + IEEEAddress.toDottedHex(ourAddr));
    }

    public void registerNodeEventListener(EventListener listener) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean reset() {
        return true;
    }

    public boolean start() {
        return true;
    }

    public boolean stop() {
        return true;
    }

    public void handleNodeEvent(Event evt) {
        try {
            // Arrival time comes from the host clock, while the event time comes from the node.
            // Comparing the two lines shows delivery delay or clock skew.
            msg("event arrived : " + new Date(System.currentTimeMillis()));
            msg("event time    : " + new Date(evt.getTimestamp()));

            switch(evt.getType()) {
                case Event.ANNOUNCE:
                    msg("ANNOUNCE : " + evt.toString());
                    break;
                case Event.DATA:
                    // Successive read calls on the sample take its values in order, so each branch
                    // must read the same number and types of values, in the same order, that the
                    // sender wrote.
                    Sample devt = new Sample(evt);
                    msg("Sensor ID : " + devt.getSensorID());
                    if (devt.getSensorID() == 66) {
                        msg("\n");
                        msg("---------- eDemo Sensors ----------");
                        msg("---------- " +IEEEAddress.toDottedHex(devt.getSender()) + " ----------");
                        msg("Temperature : " + devt.readDouble());
                        msg("Light : " + devt.readDouble());
                        msg("Acceleration : " + devt.readDouble());
                        // java.sql.Timestamp is used only for its readable toString format, which
                        // is date, time and fractional seconds.
                        msg("---------- " + new java.sql.Timestamp(devt.getTimestamp()).toString()+ " ----------");
                        msg("\n");
                        // This break leaves the switch directly. The ID 3 branch has none and
                        // reaches the shared break below, with the same effect.
                        break;
                    }
                    else if (devt.getSensorID() == 1) {
                        msg("\n");
                        msg("---------- Power Sensors ----------");
                        msg("---------- " +IEEEAddress.toDottedHex(devt.getSender()) + " ----------");
                        msg("Battery Voltage : " + devt.readInt());
                        msg("USB Voltage : " + devt.readInt());
                        msg("Charging (mA) : " + devt.readInt());
                        msg("Current Draw (mA) : " + devt.readInt());
                        msg("---------- " + new java.sql.Timestamp(devt.getTimestamp()).toString()+ " ----------");
                        msg("\n");
                        break;
                    }
                    else if (devt.getSensorID() == 3) {
                        msg("\n");
                        msg("---------- Radio Sensors ----------");
                        msg("---------- " +IEEEAddress.toDottedHex(devt.getSender()));
                        // The radio sample leads with a 64-bit node address, printed in dotted
                        // hex, followed by two int link readings.
                        msg("Node : " + IEEEAddress.toDottedHex(devt.readLong()));
                        msg("RSSI : " + devt.readInt());
                        msg("LQI : " + devt.readInt());
                        msg("---------- " + new java.sql.Timestamp(devt.getTimestamp()).toString()+ " ----------");
                        msg("\n");
                    }
                    else {
                        msg("\n");
                        msg("Unexpected Data Event : " + devt.getSensorID());
                        msg("\n");
                    }
                    break;
                default:
                    msg("unexpected event type: " + evt.getType());
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The prefix separates this handler's output from other console output.
     */
    public void msg(String txt) {
        System.out.println("[PPrint] " + txt);
    }

    private String prettyTime(long time) {
        StringBuffer buf = new StringBuffer();
        Calendar cal     = Calendar.getInstance();

        if (time > 0) cal.setTimeInMillis(time);

        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min  = cal.get(Calendar.MINUTE);
        int sec  = cal.get(Calendar.SECOND);

        buf.append(hour);
        buf.append(":");
        if (min < 10) buf.append("0");
        buf.append(min);
        buf.append(":");
        if (sec < 10) buf.append("0");
        buf.append(sec);
        return buf.toString();
    }

    public void registerNodeEventListener(EventListener listener, int priority) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
