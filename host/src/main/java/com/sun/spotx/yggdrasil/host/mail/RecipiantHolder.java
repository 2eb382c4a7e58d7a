package com.sun.spotx.yggdrasil.host.mail;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Growable list of parsed recipient addresses, using the same swap-remove and doubling scheme as
 * DecisionMakerHolder.
 */
public class RecipiantHolder {

    private InternetAddress[] recipiants = null;
    private int count;
    private boolean trimOnNextGetContents = false;
    private int initialSize =10;

    public RecipiantHolder(int initialSize){
        count = 0;
        // Unlike DecisionMakerHolder, no lower bound is checked. The size is only used at the
        // first add or after removeAll.
        setInitialSize(initialSize);
    }
    public RecipiantHolder(){
        count = 0;
    }

    public void add(String in) throws AddressException{
        if(recipiants == null){
            recipiants = new InternetAddress[getInitialSize()];
        }
        // Also grows a first array of initial size 0.
        if(count == recipiants.length){
            increaseCapacity();
        }
        // A parse failure throws before count advances, so apart from any growth the holder is
        // left as it was.
        recipiants[count] = new InternetAddress(in);
        count++;
    }

    public void remove(String in){
        for(int i = 0 ; i < count ; i++){
            // Matches the exact address string, case included. The last entry is moved into the
            // freed slot, which changes the order, and that slot is checked again.
            if(recipiants[i].getAddress().equals(in)){
                //if found location using equals, swith that location with the last in the array and null the last in the array,
                //we dont have to do any shifting of data or anything as easily without over allocating
                recipiants[i] = recipiants[count-1];
                recipiants[count-1] = null;
                count--;
                i--;
            }//end of if matched comaper
        }//end of for loop for all data
    }

    public void removeAll(){
        recipiants = null;
        count = 0;
    }

    public int size(){
        return count;
    }

    public boolean isEmpty(){
        return count ==0;
    }

    /**
     * Needs at least one prior add, because recipiants is null until then. A full array is
     * returned as the internal array itself, and so is a trimmed one. Otherwise the caller gets a
     * copy: for example, length 10 with count 3 returns a new array of 3.
     */
    public InternetAddress[] getContents(){
        if(count==recipiants.length){
            return recipiants;
        }else{
            if(trimOnNextGetContents){
                trim();
                return recipiants;
            }else{
                //dont trim, make a new array
                InternetAddress[] outArr = new InternetAddress[count];
                for(int i = 0 ; i < count ; i++ ){
                    outArr[i] = recipiants[i];
                }//end of for loop
                return outArr;
            }//end of if else trim on call back
        }//end of if else length is greater but no less
    }//end of getContents();

    //rip all the nulls out
    public void trim(){
         // Shrinks the array to exactly count entries. The next add then doubles from that length.
         if(count!=recipiants.length){
            InternetAddress[] newArr = new InternetAddress[count];
            for(int i = 0 ; i < count ; i++){
                newArr[i] = recipiants[i];
            }
            recipiants = newArr;
         }
    }

    private void increaseCapacity(){
        // Called only when the array is full, and doubles it: 10 -> 20. A trimmed empty array
        // grows to one slot.
        InternetAddress[] newArr = new InternetAddress[Math.max(count*2, 1)];
        for(int i = 0 ; i < count ; i++){
            newArr[i] = recipiants[i];
        }
        recipiants = newArr;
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
        this.initialSize = initialSize;
    }


}//end of class
