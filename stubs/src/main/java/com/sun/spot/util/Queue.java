/*
 * Stand-in (stubs/) for the device SDK's thread-safe FIFO queue.
 */
package com.sun.spot.util;

import java.util.Vector;

public class Queue {

    private final Vector elements = new Vector();

    public synchronized void put(Object element) {
        elements.addElement(element);
        notifyAll();
    }

    /** Waits until an element is there and takes it. */
    public synchronized Object get() {
        return get(0);
    }

    /**
     * Waits at most timeout milliseconds (0 waits for ever) and takes the oldest element, or
     * returns null if none came.
     */
    public synchronized Object get(long timeout) {
        long end = System.currentTimeMillis() + timeout;
        while (elements.isEmpty()) {
            long left = end - System.currentTimeMillis();
            if (timeout > 0 && left <= 0) {
                return null;
            }
            try {
                wait(timeout > 0 ? left : 0);
            } catch (InterruptedException e) {
                return null;
            }
        }
        Object element = elements.firstElement();
        elements.removeElementAt(0);
        return element;
    }

    public synchronized boolean isEmpty() {
        return elements.isEmpty();
    }

    /** Removes every element. */
    public synchronized void empty() {
        elements.removeAllElements();
    }
}
