/*
 * Keeps a bounded first-in first-out queue of objects in a circular array. head indexes the oldest
 * element, tail the next slot to fill, and size counts the stored elements; both indexes wrap
 * modulo the array length. The capacity given to the constructor never changes, so a full queue
 * refuses new elements instead of overwriting them.
 */
package org.evleto.utils;

/**
 * A fixed sized queue implemented with an array.
 *
 */
public class ArrayQueue {

    private static final boolean DEBUG = false; //debug printing
    private Object[] queue;
    private int head = 0;
    private int tail = 0;
    private int size = 0;

    public ArrayQueue(int qSize) {
        queue = new Object[qSize];
    }

    public boolean empty() {
        return size == 0;
    }

    public int size() {
        return size;
    }

    public int maxSize() {
        return queue.length;
    }

    /**
     * On an empty queue this returns whatever the head slot holds, which is null if that slot was
     * never written.
     */
    public Object head() {
        return queue[head];
    }

    void printQueue() {
        System.out.print("[ ");
        for (int i = 0; i < queue.length; i++) {
            System.out.print(queue[i] + " ");
        }
        System.out.println("] head: " + head + " tail: " + tail);
    }

    /**
     * Deques least recently added element.
     */
    public Object dequeue() {
        Object t = head();
        if (!empty()) {
            head++;
            head %= queue.length;
            size--;
        }
        if (DEBUG) {
            System.out.println("Deque: ");
            printQueue();
        }
        return t;
    }

    /**
     * Adds the newVal to the tail.
     * @param newVal
     * @return False if queue full. True otherwise.
     */
    public boolean enqueue(Object newVal) {
        if (size() < maxSize()) {
            queue[tail] = newVal;
            tail++;
            tail %= queue.length;
            size++;
            if (DEBUG) {
                System.out.println("Enqueue: " + newVal + "; " + this.maxSize());
                printQueue();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * idx counts from the oldest element; with capacity 4 and head 3, element(2) reads slot
     * (2+3)%4 = 1.
     */
    public Object element(int idx) {
        idx += head;
        idx %= queue.length;
        return queue[idx];
    }
}
