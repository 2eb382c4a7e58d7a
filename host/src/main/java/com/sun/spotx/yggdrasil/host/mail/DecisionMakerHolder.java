package com.sun.spotx.yggdrasil.host.mail;

import com.sun.spotx.yggdrasil.nodeevent.Event;
import com.sun.spotx.yggdrasil.nodeevent.EventListener;

/**
 * Growable array of decision makers for one event type, used to fan an event out to all of them.
 */
public class DecisionMakerHolder implements EventListener {

    private MailDecisionMaker[] makers = null;
    private int count = 0;
    private boolean trimOnNextGetContents = false;
    private int initialSize = 10;

    public void add(MailDecisionMaker  in) {
        if (makers == null) {
            // The array is allocated on first add, and again after removeAll. When full it
            // doubles, for example 10 -> 20 -> 40.
            makers = new MailDecisionMaker[getInitialSize()];
        } else {
            if (count == makers.length) {
                increaseCapacity();
            }
        }
        makers[count] = in;
        count++;
    }

    public void remove(MailDecisionMaker  in) {
        for (int i = 0; i < count; i++) {
            // The last entry is moved into the freed slot, so the order of the remaining makers
            // changes.
            if (makers[i].equals(in)) {
                //if found location using equals, swith that location with the last in the array and null the last in the array,
                //we dont have to do any shifting of data or anything as easily without over allocating
                makers[i] = makers[count - 1];
                makers[count - 1] = null;
                count--;
                i--;
            }//end of if matched comaper
        }//end of for loop for all data
    }

    public void removeAll() {
        makers = null;
        count = 0;
    }

    public int size() {
        return count;
    }

    public boolean isEmpty() {
        return count == 0;
    }

    //rip all the nulls out
    public void trim() {
        // Shrinks the array to exactly count entries. The next add then doubles from that length.
        if (count != makers.length) {
            MailDecisionMaker[] newArr = new MailDecisionMaker[count];
            for (int i = 0; i < count; i++) {
                newArr[i] = makers[i];
            }
            makers = newArr;
        }
    }

    private void increaseCapacity() {
        // A trimmed empty array grows to one slot.
        MailDecisionMaker[] newArr = new MailDecisionMaker[Math.max(count * 2, 1)];
        for (int i = 0; i < count; i++) {
            newArr[i] = makers[i];
        }
        makers = newArr;
    }

    /**
     * Get the value of trimOnNextGetContents
     *
     * @return the value of trimOnNextGetContents
     */
    public boolean isTrimOnNextGetContents() {
        return trimOnNextGetContents;
    }

    /**
     * Set the value of trimOnNextGetContents
     *
     * @param trimOnNextGetContents new value of trimOnNextGetContents
     */
    public void setTrimOnNextGetContents(boolean trimOnNextGetContents) {
        this.trimOnNextGetContents = trimOnNextGetContents;
    }

    /**
     * Get the value of initialSize
     *
     * @return the value of initialSize
     */
    public int getInitialSize() {
        return initialSize;
    }

    /**
     * Set the value of initialSize
     *
     * @param initialSize new value of initialSize
     */
    public void setInitialSize(int initialSize) {
        // Only affects the next allocation. An array that already exists keeps its size.
        if(initialSize<=0){
            throw new IllegalArgumentException("cannot set initialSize to less than 1");
        }
        this.initialSize = initialSize;
    }

    /**
     * Passes the event on to every held decision maker.
     *
     * @param evt the Event to be handled
     */
    public void handleNodeEvent(Event evt) {
        // Makers are called in array order on the caller's thread. One that throws stops the rest
        // from seeing the event.
        for(int i = 0 ; i < count ; i++){
            makers[i].handleNodeEvent(evt);
        }
    }

}//end of class
