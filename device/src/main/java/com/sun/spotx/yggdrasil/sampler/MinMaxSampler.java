/*
 * Samples one sensor as a MinMaxTask, passing min, pref and max straight to the task; unlike the
 * other samplers, it does not shift time zero by setup time.
 */
package com.sun.spotx.yggdrasil.sampler;

import com.sun.spotx.yggdrasil.sensorframework.Sensor;
import com.sun.spotx.yggdrasil.taskmanager.MinMaxTask;

import java.io.IOException;

public class MinMaxSampler extends MinMaxTask {

    private Sensor sensor;

    public MinMaxSampler(Sensor sensor, long min, long pref, long max) {
        super("minmax:" + sensor.getName(), min, pref, max);
        this.sensor = sensor;
    }

     /**
     * Power the sensor on, perform the sample, power back off
     */
      public void performTask(){
          // If power_on or sample throws, power_off is skipped and the error is only printed.
          try{
              sensor.power_on();
              sensor.sample();
              sensor.power_off();
          }catch(IOException ex){
              ex.printStackTrace();
          }
      }
}
