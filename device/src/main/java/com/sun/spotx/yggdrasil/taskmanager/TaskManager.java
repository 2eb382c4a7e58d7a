package com.sun.spotx.yggdrasil.taskmanager;

import com.sun.spotx.yggdrasil.logging.LogLevel;
import com.sun.spotx.yggdrasil.logging.Logger;
import com.sun.spotx.yggdrasil.logging.LoggerFactory;
import com.sun.spotx.yggdrasil.timesync.GlobalTime;

/**
 * Runs each registered task at its next execution time in global time, on one scheduler thread,
 * then schedules it again. Disabled tasks are dropped. interrupt() wakes the scheduler to look at
 * its tasks and the clock again, as after a task was added or the global time was set.
 */
public class TaskManager implements Runnable {

    private static TaskManager instance = null;
    private SchedulerTaskList tasks = new SchedulerTaskList();
    private Thread scheduler = null;
    private boolean changed = false;
    private Logger logger = LoggerFactory.createLogger("TaskManager");

    public static synchronized TaskManager getInstance() {
        if (instance == null) {
            instance = new TaskManager();
        }
        return instance;
    }

    public void registerTask(ScheduledTask task) {
        logger.log("registering task " + task.getName(), LogLevel.DEBUG);
        tasks.queueTask(task);
        interrupt();
    }

    public synchronized void start() {
        if (scheduler == null) {
            scheduler = new Thread(this, "TaskManager");
            scheduler.start();
        }
    }

    public synchronized void interrupt() {
        changed = true;
        notifyAll();
    }

    public void run() {
        while (true) {
            synchronized (this) {
                changed = false;
            }
            ScheduledTask task = tasks.pop();
            long wait = task == null ? 60000 : task.getNextExecutionTime() - GlobalTime.getGlobalTime();
            if (task != null && !task.isEnabled()) {
                logger.log("dropping disabled task " + task.getName(), LogLevel.DEBUG);
                continue;
            }
            if (wait > 0) {
                if (task != null) {
                    tasks.queueTask(task);
                }
                synchronized (this) {
                    try {
                        if (!changed) {
                            wait(wait);
                        }
                    } catch (InterruptedException e) {
                    }
                }
                continue;
            }
            try {
                task.performTask();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            task.schedule();
            tasks.queueTask(task);
        }
    }
}
