/*
 * Periodic task anchored to a time of day rather than to the moment it was created. Each
 * constructor lets PeriodicTask set itself up first. It then replaces timeZero with today's date,
 * read from the global clock, at the given hour, minute, second and millisecond. nextExecution is
 * put one day before that anchor, so PeriodicTask.schedule can move it forward to the next period
 * boundary after now.
 */
package com.sun.spotx.yggdrasil.taskmanager;

import com.sun.spotx.yggdrasil.sensorframework.ConfigurationChangeListener;
import com.sun.spotx.yggdrasil.timesync.GlobalTime;

import java.util.Calendar;
import java.util.Date;

public abstract class AbsolutePeriodTask extends PeriodicTask implements ConfigurationChangeListener {
    public AbsolutePeriodTask(String name, int h, int m, long period) {
        super(name,period);
        setTimeZero(h,m,0,0);
    }
                                                                                
    public AbsolutePeriodTask(String name, int h, int m, int s, long period) {
        super(name,period);
        setTimeZero(h,m,s,0);
    }
                                                                                
    public AbsolutePeriodTask(String name, int h,int m,int s,int milli,long period) {
        super(name,period);
        setTimeZero(h,m,s,milli);
    }
                                                                                
    /**
     * Uses Calendar's default time zone and keeps the date, so the anchor may lie before or after
     * now. A negative field counts as zero; for example h = 8 and m = -1 give 08:00:00.000 today.
     */
    private void setTimeZero(int startHour, int startMinute,
                             int startSec, int startMilli) {
        long time = GlobalTime.getGlobalTime();
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(time));                                                                                
        if (startHour >= 0) {
            cal.set(Calendar.HOUR_OF_DAY, startHour);
        } else { cal.set(Calendar.HOUR_OF_DAY,0); }
                                                                                
        if (startMinute >= 0) {
            cal.set(Calendar.MINUTE, startMinute);
        } else { cal.set(Calendar.MINUTE,0); }
                                                                                
        if (startSec >= 0) {
            cal.set(Calendar.SECOND, startSec);
        } else { cal.set(Calendar.SECOND,0); }
                                                                                
        if (startMilli >= 0) {
            cal.set(Calendar.MILLISECOND, startMilli);
        } else { cal.set(Calendar.MILLISECOND,0); }
        // timeZero keeps the anchor itself, not the shifted value.
        timeZero=cal.getTime().getTime();                                                                                
        nextExecution = cal.getTime().getTime();
        nextExecution -= (24*3600*1000); //Move it back a day so scheduler will fire.
    }
}
