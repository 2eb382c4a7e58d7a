package com.sun.spotx.yggdrasil.host.mail;

import com.sun.spotx.yggdrasil.nodeevent.Event;
import com.sun.spotx.yggdrasil.nodeevent.Sample;

import java.io.IOException;

public class BatteryMailDecisionMaker extends MailDecisionMaker {
    /**
     * Millivolts, per the mail text. The default is 10000.
     */
    private int battVThreshold = 10000;
    public BatteryMailDecisionMaker() {
    }

    @Override
    public int getEventType() {
        return Event.DATA;
    }

    public void handleNodeEvent(Event evt) {
        Sample sammy = new Sample(evt);
        int battV;
        try {
            // The first int of every DATA sample is taken as the battery voltage. Each sample at
            // or below the threshold sends another mail, with nothing to suppress repeats.
            battV = sammy.readInt();
            if(battV<=battVThreshold){
                String spotAddress = Long.toHexString(sammy.getSender());
                int sensorId = sammy.getSensorID();
                super.sendMail("Low Battery!","sunSpot with IEEE address " + spotAddress + " has a battery voltage of " + battV + " millivolts. Power sensor is sensorID number " + sensorId + "\n\nlove,\nsunSpot Host application");
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Get the value of battVThreshold
     *
     * @return the value of battVThreshold
     */
    public int getBattVThreshold() {
        return battVThreshold;
    }

    /**
     * Set the value of battVThreshold
     *
     * @param battVThreshold new value of battVThreshold
     */
    public void setBattVThreshold(int battVThreshold) {
        this.battVThreshold = battVThreshold;
    }
}
