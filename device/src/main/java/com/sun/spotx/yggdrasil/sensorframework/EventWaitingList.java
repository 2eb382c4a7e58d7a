package com.sun.spotx.yggdrasil.sensorframework;

import com.sun.spotx.yggdrasil.nodeevent.Event;
import com.sun.spotx.yggdrasil.nodeevent.Information;
import com.sun.spotx.yggdrasil.taskmanager.PeriodicTask;
import com.sun.spotx.yggdrasil.taskmanager.ScheduledTask;
import com.sun.spotx.yggdrasil.taskmanager.TaskManager;

import java.util.Date;

/**
 * Contains a list of events that have been sent but havent received an ack back.
 * Unacknowledged events are resent periodically.
 */
public class EventWaitingList {

    private static final int MAX_EVENTS = 100;
    /**
     * Slots form a ring of 100; the next index wraps back to 0 after 99.
     */
    private Event[] waiting = new Event[MAX_EVENTS];
    /**
     * Parallel to waiting: since[i] holds when waiting[i] was added, in milliseconds.
     */
    private long[] since = new long[MAX_EVENTS];
    private int next = 0;
    private int number = 0;
    private int resends = 0;
    ScheduledTask resendTask = null;

    /**
     * Add a new event
     * @param evt New Event
     */
    public synchronized void add(Event evt) {
        // The slot at next is written even if it still holds an event, and number is still
        // incremented.
        waiting[currentElement()] = evt;
        since[currentElement()] = System.currentTimeMillis();
        nextElement();
        // Only the first pending event creates the resend task. Period and threshold are both
        // twice deflator_interval, e.g. 30000 gives 60000.
        if (number == 0) {
            int period =
                    Integer.parseInt(SensorFramework.getInstance().getProperty("deflator_interval")) * 2;
            resendTask = new resendTask(period, period);
            TaskManager.getInstance().registerTask(resendTask);
        }
        number++;
    }

    int getResendCount() {
        return resends;
    }

    int getWaitingCount() {
        return number;
    }

    /**
     * Return access to the current pending Event
     * @return returns the value of the current pending Event
     */
    private int currentElement() {
        return next;
    }

    /**
     * Move the next pointer to the next element in the array
     * @return The next element index
     */
    private int nextElement() {
        next++;
        next %= waiting.length;
        // The warning fires when the slot the next add will write is still occupied.
        if (waiting[next] != null) {
            System.out.println(new Date(System.currentTimeMillis()) +
                    " - ERROR: Events waiting ack is overflowing");
        }
        return next;
    }

    /**
     * Receive an ack and remove it from the waiting list
     * @param ack
     */
    public synchronized void ack(Information ack) {
        // An event is removed only when both hashcode and timestamp match; every matching slot is
        // cleared.
        int starting = number;
        for (int x = 0; x < waiting.length; x++) {
            if (waiting[x] != null && (waiting[x].getHashcode() == ack.getHashcode())) {
                if (ack.getTimestamp() == waiting[x].getTimestamp()) {
                    waiting[x] = null;
                    number--;
                    // Dropping the task when the list empties lets the next add register a fresh
                    // one.
                    if (number == 0) {
                        resendTask.enable(false);
                        resendTask = null;
                    }
                }
            }
        }
        // An ack that matched nothing only prints an error.
        if (starting == number) {
            System.out.println(new Date(System.currentTimeMillis()) +
                    " - ERROR: received ack for unknown event : " +
                    ack.getHashcode());
        }
    }

    class resendTask extends PeriodicTask {

        long wait_threshold;

        public resendTask(int period, long threshold) {
            super("Resend Task", period);
            wait_threshold = threshold;
        }

        public void performTask() {
            // Holds the list's lock, so an ack cannot clear a slot while it is resent.
            synchronized (EventWaitingList.this) {
            for (int x = 0; x < waiting.length; x++) {
                // since is not updated on resend, so an event is resent on every run until it is
                // acked.
                if ((waiting[x] != null) && ((System.currentTimeMillis() - since[x]) > wait_threshold)) {
                    System.out.println(new Date(System.currentTimeMillis()) +
                            " - resending event : " + waiting[x].getHashcode());
                    resends++;
                    Switchboard.getInstance().outbound(waiting[x]);
                }
            }
            }
        }
    }
}
