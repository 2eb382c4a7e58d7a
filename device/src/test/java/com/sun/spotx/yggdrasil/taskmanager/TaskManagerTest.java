/*
 * Checks that SchedulerTaskList orders tasks by next execution time and that TaskManager runs a
 * periodic task on time. The second test uses the shared TaskManager singleton. It starts the
 * scheduler thread, registers a recording task, and then disables the task and checks that its
 * runs stop.
 */
package com.sun.spotx.yggdrasil.taskmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class TaskManagerTest {

    /**
     * Each run records the wall-clock time, so the gaps between runs can be measured.
     */
    private static class Recorder extends PeriodicTask {
        final Vector runs = new Vector();

        Recorder(long period) {
            super("recorder", period);
        }

        public void performTask() {
            runs.addElement(Long.valueOf(System.currentTimeMillis()));
        }
    }

    @Test
    public void removedTaskLeavesTheOthersInOrder() {
        SchedulerTaskList list = new SchedulerTaskList();
        Recorder[] tasks = new Recorder[3];
        for (int i = 0; i < tasks.length; i++) {
            tasks[i] = new Recorder(300);
            // Next execution times of 1000, 2000 and 3000 fix the order. Removing the middle task
            // leaves 1000 and then 3000 to pop.
            tasks[i].setNextExecutionTime(1000 * (i + 1));
            list.queueTask(tasks[i]);
        }
        assertEquals(tasks[1], list.remove(tasks[1]));
        assertEquals(tasks[0], list.pop());
        assertEquals(tasks[2], list.pop());
        assertTrue(list.isEmpty());
    }

    @Test(timeout = 10000)
    public void periodicTaskRunsOnTimeUntilDisabled() throws Exception {
        Recorder task = new Recorder(300);
        TaskManager.getInstance().start();
        TaskManager.getInstance().registerTask(task);
        while (task.runs.size() < 4) {
            Thread.sleep(20);
        }
        for (int i = 1; i < 4; i++) {
            long gap = ((Long) task.runs.elementAt(i)).longValue() - ((Long) task.runs.elementAt(i - 1)).longValue();
            // With a 300 ms period, each gap between consecutive runs must fall between 150 and
            // 600 ms.
            assertTrue("gap " + gap, gap > 150 && gap < 600);
        }

        task.enable(false);
        // This pause lets a run that was already due finish. After it, the scheduler drops the
        // disabled task when it next pops it, so the run count must stay fixed for the following
        // second.
        Thread.sleep(400);
        int runs = task.runs.size();
        Thread.sleep(1000);
        assertEquals(runs, task.runs.size());
    }
}
