/*
 * The enabled flag starts true and is read and written under the object's lock. The two links are
 * null until SchedulerTaskList queues the task, and its pop and remove clear them again.
 */
package com.sun.spotx.yggdrasil.taskmanager;

/**
 * Task represents a generic named task that can be enabled or disabled
 * and linked into a task list.
 */

public abstract class Task {

    
    private boolean enabled;
    private String name;
    private Task previousTask;
    private Task nextTask;

    public Task(String name) {
        this.name = name;
        enabled = true;
    }

    public abstract void performTask();

    protected Task getPreviousTask() {
        return previousTask;
    }

    protected void setPreviousTask(Task previousTask) {
        this.previousTask = previousTask;
    }
    
    protected Task getNextTask() {
        return nextTask;
    }

    protected void setNextTask(ScheduledTask nextTask) {
        this.nextTask = nextTask;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized void enable(boolean v) {
        enabled = v;
    }

    public String getName() {
        return(name);
    }

    public String toString() {
        return(name);
    }

}
