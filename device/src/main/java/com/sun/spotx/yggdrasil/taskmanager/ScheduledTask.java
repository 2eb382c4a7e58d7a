/*
 * Task with a next execution time that schedule recomputes; the one-argument getter may adopt a
 * proposed time.
 */
package com.sun.spotx.yggdrasil.taskmanager;

public abstract class ScheduledTask extends Task {

    private long executeTime;

    public ScheduledTask(String name) {
        super(name);
    }

    public abstract void schedule();

    public abstract long getNextExecutionTime();

    public abstract long getNextExecutionTime(long proposed);

}
