package org.evleto.utils;

/**
 * Implemented as a reusable array queue.
 *
 */
public class Pool {

    int free; //number of free slots
    int index;
    Object[] queue;

    /**
     * Initialize the pool of certain size and type
     * @param size
     * @param cls
     */
    public Pool(int size, Class cls) {
        // A class that cannot be instantiated leaves a null slot, yet free still counts it.
        queue = new Object[size];
        for (int i = 0; i < queue.length; i++) {
            try {
                queue[i] = cls.newInstance();
            } catch (InstantiationException ex) {
                ex.printStackTrace();
            } catch (IllegalAccessException ex) {
                ex.printStackTrace();
            }
        }
        free = queue.length;
        index = 0;
    }

    public boolean empty() {
        return free == 0;
    }

    public int size() {
        return free;
    }

    public int maxSize() {
        return queue.length;
    }

    /**
     * Acquire free element from pool.
     * @return the element, or null if none is free
     */
    public Object get() {
        if (free > 0) { // have free slot
            // get() hands out the slot at index and clears it; returned objects go back through
            // put().
            Object rval = queue[index];
            queue[index] = null;
            free--;
            index++;
            if (index == queue.length) {
                index = 0;
            }
            return rval;
        } else { //no free slot
            return null;
        }
    }

    public boolean put(Object newVal) {
        // Refuses when free already equals capacity, so free never exceeds the array length.
        if (free >= queue.length) {
            return false;
        } else {
            // find out where we can put this element.
            int emptyIndex = index + free;
            if (emptyIndex >= queue.length) {
                emptyIndex -= queue.length;
            }
            queue[emptyIndex] = newVal;
            free++;
            return true;
        }
    }
}
