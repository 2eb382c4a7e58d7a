package com.sun.spotx.yggdrasil.sampler;

import com.sun.spotx.yggdrasil.sensorframework.Sensor;
import com.sun.spotx.yggdrasil.taskmanager.PeriodicTask;

import java.io.IOException;

/**
* Implementation of PeriodicTask that samples a sensor.
*
*/
public class DataSampler extends PeriodicTask {
    Sensor sensor;
    
    /**
    * Initialize the data sampler with a
    * set interval
    * @param interval the amount of milliseconds between
    *           each sample
    */
    public DataSampler(Sensor i_sensor, long interval) {
        // The sensor name is read before assignment, so a null sensor fails here.
        super("DataSampler:"+i_sensor.getName(), interval);
        // The time zero shift below moves the start earlier, e.g. time zero 60000 with setup time
        // 2000 becomes 58000.
        this.sensor = i_sensor;
        
        // adjust the time zero to accomodate the sensor's setup_time
        setTimeZero(getTimeZero() - this.sensor.getSetupTime());
    }
    
    /**
    * Power the sensor on, perform the sample, power back off
    */
    public void performTask() {
        // An IOException from any step prints its trace and skips the steps after it in this
        // cycle.
        try {
            this.sensor.power_on();
            this.sensor.sample();
            this.sensor.power_off();
        }catch(IOException ex){
            ex.printStackTrace();
        }
    }
}
