/*
 * Holds scheduled tasks in a doubly linked list ordered by next execution time, built from Task's
 * previous and next links, with firstTask at the head and size counting members. The order comes
 * from the times tasks hold when they are queued, and the list never re-sorts them.
 */
package com.sun.spotx.yggdrasil.taskmanager;

public class SchedulerTaskList {
    int size = 0;
    private ScheduledTask firstTask;

    public SchedulerTaskList() { ; }

    /**
     * Walks from the head past every task due strictly earlier and inserts before the first one
     * due at the same time or later, so ties go ahead of tasks already queued. Returns the index
     * taken; times 100, 200 and 300 with a new task at 250 give index 2. Each comparison first
     * offers the queued task's time to the new task, which may adopt it.
     */
    public synchronized int queueTask(ScheduledTask newTask) {
        int pos = 0;
        ScheduledTask TaskToCompare;

        if (size != 0) {
            TaskToCompare = firstTask;
            ScheduledTask lastTask = null;

            while(TaskToCompare != null) {
                if(newTask.getNextExecutionTime(TaskToCompare.getNextExecutionTime())
                    > TaskToCompare.getNextExecutionTime()) {
                    lastTask = TaskToCompare;
                    TaskToCompare =
                        (ScheduledTask)TaskToCompare.getNextTask();
                    pos++;
                    continue;
                }

                ScheduledTask previousTask = 
                        (ScheduledTask)TaskToCompare.getPreviousTask();

                if (previousTask != null) {
                    previousTask.setNextTask(newTask);
                }

                newTask.setPreviousTask(previousTask);
                newTask.setNextTask(TaskToCompare);
                TaskToCompare.setPreviousTask(newTask);
                if (pos == 0) {
                    firstTask = newTask;
                }
                break;
            } 
            // The list was not empty, so the walk passed at least one task and lastTask is set.
            if (TaskToCompare == null) {
                //Fell off end of list so add it.
                newTask.setPreviousTask(lastTask);
                newTask.setNextTask(null);
                lastTask.setNextTask(newTask);
            }
        } else {
            firstTask = newTask;
            newTask.setPreviousTask(null);
        } 
        size++;
        return(pos);
    }

    /**
     * Finds the task by identity, unlinks it, clears its links and returns it; returns null if it
     * is not queued.
     */
    public synchronized ScheduledTask remove(ScheduledTask task) {
        ScheduledTask t = firstTask;
       
        while (t != null && t != task) {
            t = (ScheduledTask) t.getNextTask();
        }
        if (t != null) {
            if (t.getPreviousTask() != null) {
                t.getPreviousTask().setNextTask((ScheduledTask) t.getNextTask());
            } else {
                firstTask = (ScheduledTask) t.getNextTask();
            }
            if (t.getNextTask() != null) {
                t.getNextTask().setPreviousTask(t.getPreviousTask());
            }
            t.setNextTask(null);
            t.setPreviousTask(null);
            size--;
            return(t);
        } else return(null);
    }   

    public synchronized ScheduledTask peek() {
        return(firstTask);
    }

    /**
     * Clears the popped task's links so it can be queued again.
     */
    public synchronized ScheduledTask pop() {
        if (firstTask == null) {
            return(null);
        } else {
            ScheduledTask popTask = this.firstTask;
            firstTask = (ScheduledTask) popTask.getNextTask();
            if (firstTask != null) {
                firstTask.setPreviousTask(null);
            }
            // Detach the popped task from the queue
            popTask.setNextTask(null);
            // Set previous to null so it can be GCd
            popTask.setPreviousTask(null);
            // return and decrement the size of the que
            size--;
            return(popTask);
        }
    }

    public synchronized boolean isEmpty() {
        return((size == 0));
    }

}
