/*
 * Keeps a task's next run time on a grid of fixed period steps, anchored at the global time of
 * construction. schedule advances the time past now, and the suggestion overload ignores its
 * argument so subclasses can override it.
 */
package com.sun.spotx.yggdrasil.taskmanager;

import com.sun.spotx.yggdrasil.sensorframework.ConfigurationChangeListener;
import com.sun.spotx.yggdrasil.timesync.GlobalTime;

/**
 * PeriodicTask is a task that is scheduled to run at a fixed period.
 */

public abstract class PeriodicTask extends ScheduledTask 
        implements ConfigurationChangeListener {
    
    protected long nextExecution;
    protected long timeZero;
    protected long period;

    public PeriodicTask(String name,long period) {
        super(name);
        nextExecution = timeZero = 0;
        this.period = 0;
        // Synchronize to the GT
        timeZero = GlobalTime.getGlobalTime();
        this.period = period;
        nextExecution = timeZero;
    }


    /**
     * A period of 0 or less leaves the time unchanged. Otherwise a shifted time at or before now
     * moves to the first grid point strictly after now: shifted 08:00, period 1 h and now 10:30
     * give delta 2.5 h, remainder 0.5 h and result 11:00. A shifted time still after now stays
     * where it is.
     */
    public void schedule() {
        long time = GlobalTime.getGlobalTime();
        long diff = 0;

        if (period > 0) {
          nextExecution -= (24*3600*1000); //Move it back a day, then advance to the next period boundary after now.
          if (nextExecution <= time) {
            long delta = time - nextExecution;
            diff = delta + (period-(delta%period));
          } 
          nextExecution += diff;

        }
    }

    public long getNextExecutionTime() {
        return(nextExecution);
    } 

    public long getNextExecutionTime(long suggested) {
        return(nextExecution);
    }
    

    public void setNextExecutionTime(long nextExecution) {
        this.nextExecution = nextExecution;
    }


    public long getTimeZero() {
        return timeZero;
    }


    public void setTimeZero(long timeZero) {
        this.timeZero = timeZero;
    }


    public long getPeriod() {
        return period;
    }


    public void setPeriod(long period) {
        this.period = period;
    }

         public void configurationChanged(String property) { ; }

}
