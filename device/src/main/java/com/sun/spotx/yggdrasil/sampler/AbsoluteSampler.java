package com.sun.spotx.yggdrasil.sampler;

import com.sun.spotx.yggdrasil.sensorframework.Sensor;
import com.sun.spotx.yggdrasil.taskmanager.AbsolutePeriodTask;

import java.io.IOException;

public class AbsoluteSampler extends AbsolutePeriodTask {
	
	private Sensor sensor;
	
	public AbsoluteSampler(Sensor sensor, int startHour, int startMinute, long period) {
		// The sensor name is read here, so a null sensor fails before the time shift.
		super("abs_sampler:" + sensor.getName(), startHour, startMinute, period);
		this.sensor = sensor;
		
		// adjust the time zero to accomodate the sensor's setup_time
		setTimeZero(getTimeZero() - sensor.getSetupTime());
	}
	
	/**
	 * Power the sensor on, perform the sample, power back off
	 */
	public void performTask() {
		// An IOException from any step prints its trace and skips the later steps.
		try {
			sensor.power_on();
			sensor.sample();
			sensor.power_off();
		}catch(IOException ex){
			ex.printStackTrace();
		}
	}
	
}
