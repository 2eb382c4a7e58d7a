package com.sun.spotx.yggdrasil.host.mail;

import com.sun.spotx.yggdrasil.nodeevent.Event;
import com.sun.spotx.yggdrasil.nodeevent.EventHandler;
import com.sun.spotx.yggdrasil.nodeevent.EventListener;
import com.sun.spotx.yggdrasil.sensorframework.services.EventServer;

/**
 * Singleton that routes each event to the holder registered for its type. The type value is used
 * directly as the array index.
 */
public class EventSorter implements EventHandler {

    private DecisionMakerHolder[] holders = null;
    private static EventSorter singleton = null;

    private EventSorter(){
       init();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized EventSorter getInstance(){
        if(singleton == null){
            singleton = new EventSorter();
        }
        return singleton;
    }

    private void init(){
        // 256 slots, so event types must be 0..255. Any other value throws
        // ArrayIndexOutOfBoundsException here and in register and deregister.
        holders = new DecisionMakerHolder[256];
        //make sure nothing is there
        for(int i = 0 ; i < holders.length ; i++){
            holders[i] = null;
        }
    }

    public void handleNodeEvent(Event evt) {
        int type = evt.getType();
        // Events whose type has no holder are dropped silently.
        if(holders[type] != null){
            holders[type].handleNodeEvent(evt);
        }
    }

    public void registerMailDecisionMaker(MailDecisionMaker in) {
        int type = in.getEventType();
        // A holder is created on the first registration for a type and stays in place even after
        // all its makers deregister.
        if(holders[type] == null){
            holders[type] = new DecisionMakerHolder();
        }//end of if
        holders[type].add(in);
    }

    public void deregisterMailDecisionMaker(MailDecisionMaker in) {
        int type = in.getEventType();
        if(holders[type] != null){
            holders[type].remove(in);
        }
    }

    /**
     * Looks to see if we should trim the maker set the next time we try and
     * getContecnts
     *
     * @param type the type you are refering to
     * @param done
     */
    public void setDoneAdding(byte type, boolean done) {
        // A byte is signed, so types above 127 arrive negative and throw when used as an index.
        if(holders[type] != null){
            holders[type].setTrimOnNextGetContents(done);
        }
    }

    /**
     * sets all the DecisionMakerHolderHelers to trim next time someone calls
     * getContecnts or not. Most people will need this for when they cause the
     * registration on load or somehow cause the setup of the DecisionMakers
     *
     * @param done pass in false and then when you are done registering, pass in
     * true
     */
    public void setDoneAdding(boolean done) {
        for(int i = 0 ; i < holders.length ; i++){
            if(holders[i] != null){
                // Only holders that already exist are flagged, so call this after registration.
                holders[i].setTrimOnNextGetContents(done);
            }
        }
    }

    /**
     * start the server
     *
     * @return <code>true</code> if server started
     */
    public boolean start() {
        return true;
    }

    /**
     * stop the server
     *
     * @return <code>true</code> if server stopped
     */
    public boolean stop() {
        return true;
    }

    /**
     * reset the server
     *
     * @return <code>true</code> if server reset
     */
    public boolean reset() {
        return true;
    }
    
    /**
     * Not supported; always throws <code>UnsupportedOperationException</code>.
     *
     * @param eventListener EventListener that would be added
     * @param eventType the event type the listener would register to
     */
    public void registerNodeEventListener(EventListener eventListener, int eventType) {
        throw new UnsupportedOperationException("I dont do that yet");
    }

    
    public static void main(String args[]){
        AnnouncementMailDecisionMaker announce = new AnnouncementMailDecisionMaker();
        announce.registerRecipient("recipient@mail.example");

        BatteryMailDecisionMaker battery  = new BatteryMailDecisionMaker();
        battery.registerRecipient("recipient@mail.example");

        ShakeMailDecisionMaker shake = new ShakeMailDecisionMaker();
        shake.registerRecipient("recipient@mail.example");

        EventSorter evtSort = EventSorter.getInstance();
        // Makers are registered before the sorter is attached to the EventServer, so the first
        // event already finds its holders.
        evtSort.registerMailDecisionMaker(announce);
        evtSort.registerMailDecisionMaker(battery);
        evtSort.registerMailDecisionMaker(shake);

        EventServer eventServer = EventServer.getInstance();
        eventServer.registerNodeEventListener(evtSort);
        eventServer.start();
    }//end of main
}
