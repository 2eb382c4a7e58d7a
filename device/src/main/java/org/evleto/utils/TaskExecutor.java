package org.evleto.utils;

import com.sun.spot.util.Queue;

/**
 * Executor that executes Runnable objects posted onto a queue.
 * 
 */
public class TaskExecutor {


  private Queue queue = new Queue();

  public TaskExecutor() {
    // The worker thread starts inside the constructor and loops forever.
    new ExecutorThread(this).start();
  }

  public void post(Runnable task) {
    queue.put(task);
  }

  // Inner class to represent the thread around the executor.
  private static class ExecutorThread extends Thread {
    private final TaskExecutor executor;

    private ExecutorThread(TaskExecutor executor) {
      this.executor = executor;
    }

    /**
     * Tasks run one at a time on this thread, in posting order; a task that throws is reported
     * and the next one runs.
     */
    public void run() {
      while (true) {
        try {
          ((Runnable) executor.queue.get()).run();
        } catch (RuntimeException e) {
          e.printStackTrace();
        }
      }
    }

  }
}
