/*
 * Routes events for this node through one lazily created instance that owns the outbound event
 * queue, a small round-robin cache of per-address radiogram listeners, a broadcast listener and a
 * reference count for radio power. Outgoing events either enter the queue through send or
 * outbound, or go straight to a listener through forwardEvent and broadcast; send also records
 * events that ask for an acknowledgement. Incoming events reach handleNodeEvent from the
 * EventServer, which queues an ACK reply when one is requested, settles pending acknowledgements
 * on INFO events and passes every other event to the registered listeners. Callers share radio
 * power by pairing turnRadioOn with turnRadioOff, and only a change of the count across its
 * threshold notifies the RadioStateHandlers and switches the radio and routing manager.
 */
package com.sun.spotx.yggdrasil.sensorframework;

import com.sun.spot.io.j2me.radiogram.RadiogramConnection;
import com.sun.spot.peripheral.Spot;
import com.sun.spot.peripheral.radio.ILowPan;
import com.sun.spot.peripheral.radio.IRadioPolicyManager;
import com.sun.spot.peripheral.radio.LowPan;
import com.sun.spot.peripheral.radio.RadioFactory;
import com.sun.spot.peripheral.radio.RadioPolicy;
import com.sun.spot.peripheral.radio.routing.RoutingPolicy;
import com.sun.spot.peripheral.radio.routing.RoutingPolicyManager;
import com.sun.spot.peripheral.radio.routing.interfaces.IRoutingManager;
import com.sun.spot.peripheral.radio.routing.interfaces.IRoutingPolicyManager;
import com.sun.spot.util.IEEEAddress;
import com.sun.spot.util.Utils;
import com.sun.spotx.yggdrasil.logging.LogLevel;
import com.sun.spotx.yggdrasil.logging.Logger;
import com.sun.spotx.yggdrasil.logging.LoggerFactory;
import com.sun.spotx.yggdrasil.nodeevent.Configuration;
import com.sun.spotx.yggdrasil.nodeevent.Event;
import com.sun.spotx.yggdrasil.nodeevent.EventHandler;
import com.sun.spotx.yggdrasil.nodeevent.EventListener;
import com.sun.spotx.yggdrasil.nodeevent.EventQueue;
import com.sun.spotx.yggdrasil.nodeevent.EventQueueHeap;
import com.sun.spotx.yggdrasil.nodeevent.EventQueueRMS;
import com.sun.spotx.yggdrasil.nodeevent.Information;
import com.sun.spotx.yggdrasil.nodeevent.proxies.BroadcastListener;
import com.sun.spotx.yggdrasil.nodeevent.proxies.CTPListener;
import com.sun.spotx.yggdrasil.nodeevent.proxies.DevNullListener;
import com.sun.spotx.yggdrasil.nodeevent.proxies.RadiogramListener;
import com.sun.spotx.yggdrasil.routing.ChannelHandler;
import com.sun.spotx.yggdrasil.sensorframework.services.EventServer;
import com.sun.spotx.yggdrasil.sensorframework.services.RadioStateHandler;
import com.sun.spotx.yggdrasil.timesync.GlobalTime;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;

public class Switchboard implements EventHandler{
    /**
     * Global-time stamps of the latest turnRadioOn and turnRadioOff calls; time is only updated
     * once both are above zero.
     */
    public long radioOnTime = 0;
    public long radioOffTime = 0;
    /**
     * Holds the radio-off duration after turnRadioOn and the radio-on duration after turnRadioOff.
     */
    public long time = 0;
    public boolean firstRun = true;

    protected static Switchboard instance = null;
    private BroadcastListener bcast = null;
    private DevNullListener dev_null = null;
    /**
     * Holds up to 8 open unicast listeners; once all slots are used, a new connection replaces the
     * entry at pos.
     */
    RadiogramListener[] cache = new RadiogramListener[8];
    /**
     * Index of the next slot to fill, wrapped back to 0 after the last slot.
     */
    int pos = 0;


    /**
     * The logger is assigned before setup runs. The broadcast and fallback listeners are created
     * after setup, so findConnection cannot return them until then, and if creating them fails
     * they stay null.
     */
    protected Switchboard(){
        logger = LoggerFactory.createLogger("Switchboard");
        setup();

        for ( int x = 0; x < cache.length; x++){
            cache[x] = null;
        }

            try{

                 bcast = new BroadcastListener();
                 dev_null = new DevNullListener();
            }catch(Exception e){
                e.printStackTrace();
            }

    }

    /**
     * The first call runs the constructor and therefore setup, which opens the radio connection
     * and starts the EventServer.
     */
    public static Switchboard getInstance() {
        if (instance == null){
            instance = new Switchboard();
        }
       return instance;
    }

    /**
     * Converts the numeric address to dotted-hex form and uses the string overload.
     */
    public void forwardEvent(Event evt, long recv){
         forwardEvent(evt, IEEEAddress.toDottedHex(recv) );
    }

    public void outbound(Event evt){
        outboundQ.put(evt);
    }

    public void send(Event evt){
        // These flagged events are kept in awaitingAck before queuing, so a later INFO reply can be
        // matched to them.
        if ( evt.isFlagged(Event.FLAG_REQUEST_ACK) ) {
            awaitingAck.add(evt);
        }
        outbound(evt);

    }

    public EventQueue getOutboundQ(){
        return outboundQ;
    }

    public void setInputEnabled(boolean state){
        this.eventserver.setEnabled(state);
    }

    /**
     * The numeric destination is set on the event before the listener receives it.
     */
    public void forwardEvent(Event evt, String recv){
        evt.setDestination( IEEEAddress.toLong(recv));
        findConnection( recv ).handleNodeEvent( evt );
    }

    /**
     * An IOException from draining is printed and not passed to the caller.
     */
    public void deflateQ(String target){
        try{
            ( (RadiogramListener)findConnection(target) ).deflateQ( this.outboundQ );
        }catch(IOException ex){
            ex.printStackTrace();
        }
    }

    /**
     * turnRadioOn and turnRadioOff are paired so the count returns to its previous value: from 1
     * it goes to 2 and back to 1, and neither step crosses the threshold, so the power state is
     * left unchanged.
     */
    public void broadcast(Event evt){

       turnRadioOn();
       logger.log("Broadcasting Event : " + evt.toString(), LogLevel.DEBUG);

       bcast.handleNodeEvent( evt );

       turnRadioOff();
    }

    public EventListener findConnection( long addr ){
        return findConnection( IEEEAddress.toDottedHex( addr ) );
    }

    /**
     * Synchronized so that the cache scan, the eviction and the update of pos are done by one
     * thread at a time.
     */
    public synchronized EventListener findConnection(String recv){
        RadiogramListener rListen = null;

        logger.log("findconnection : " + recv, LogLevel.DEBUG);
        if ( recv.equals("broadcast") ){
            logger.log("returning broadcast connection" , LogLevel.DEBUG);
            return bcast;
        }
        for ( int x = 0; x < cache.length; x++){
            if ( cache[x] != null ) {
                // Matching relies on RadiogramListener.equals accepting the address string.
                if ( cache[x].equals(recv)){
                    logger.log("found existing " + recv , LogLevel.DEBUG);
                    // A closed matching entry is skipped and the scan goes on, so a fresh
                    // connection is created for that address in the slot at pos.
                    if ( cache[x].closed() == false){
                        rListen = cache[x];
                        break;
                    }else{
                        logger.log("connection closed" , LogLevel.DEBUG);
                    }
                }
            }
        }
        if ( rListen == null ){
            logger.log("creating connection : " + recv, LogLevel.DEBUG);
            try{
                rListen = new RadiogramListener( recv  );

                // Example: with pos at 7, the listener in slot 7 is closed, the new one is stored
                // there and pos becomes 8 % 8 = 0.
                if ( cache[pos] != null ) {
                    cache[pos].close();
                }
                cache[ pos++ ] = rListen;
                pos = pos % cache.length;
            }catch (Exception e){
                // If the connection cannot be created, the DevNullListener is returned in its
                // place.
                rListen = dev_null;
                e.printStackTrace();
            }
        }

        if ( rListen == null ){
            logger.log("Null connection!!", LogLevel.DEBUG);
        }

        return rListen;
    }

    private EventListener findBasestation(){
        // The returned instance is discarded; only the call's effect matters here.
        SensorFramework.getInstance();
        return findConnection(
                SensorFramework.getProperty("base_address") );
    }

    private IRadioPolicyManager rpm = RadioFactory.getRadioPolicyManager();
    private RadiogramConnection dummyConn;
    private CTPListener ctpListener;
    private Logger logger;
    public int radioOnCount = 1;
    private EventServer eventserver;
    /**
     * On a device this configures routing, opens the control connection and uses a record-store
     * queue; on the host it uses an in-memory queue and counts the radio as on.
     */
    public void setup(){

        if (!SensorFramework.isRunningOnHost) {

            IRoutingPolicyManager rtpm =RoutingPolicyManager.getInstance();
            ILowPan lowpan = LowPan.getInstance();
            rm = lowpan.getRoutingManager();
            rtpm.policyHasChanged(new RoutingPolicy(3));
            try {
                // The connection on port 255 is kept only so that turnRadioOn and turnRadioOff can
                // set the radio policy; an IOException here is ignored.
                dummyConn = (RadiogramConnection) Connector.open("radiogram://:255");
                Spot.getInstance().getOTACommandServer().setSuspended(false);
            } catch (java.io.IOException e3) {
            }
        }


        if (!SensorFramework.isRunningOnHost) {
            outboundQ = new EventQueueRMS();
        }else{
            outboundQ = new EventQueueHeap();
            // On the host this only raises radioOnCount, because the radio switching in
            // turnRadioOn runs on a device only.
            turnRadioOn(); // always on.
        }

        // Setting the property clear_rms to "true" empties the queue at startup, which discards
        // any events it still holds.
        if ( SensorFramework.getProperty("clear_rms").equals("true") ){
            outboundQ.clear();
        }



        eventserver = EventServer.getInstance();
        // This instance is registered before the server starts, so it receives the first incoming
        // event.
        eventserver.registerNodeEventListener( this );
        eventserver.start();

    }

    /**
     * radioOnCount starts at 1. The radio is switched only when the count is 1 or lower after the
     * increment, for example when a turnRadioOn call follows a turnRadioOff that took the count to
     * 0.
     */
    public synchronized void turnRadioOn(){
        radioOnTime = GlobalTime.getGlobalTime();
        if (radioOnTime > 0 && radioOffTime > 0) {
            time = (radioOnTime - radioOffTime);
        }

        radioOnCount++;
        if (!SensorFramework.isRunningOnHost) {
            if (radioOnCount <= 1) {
                // Handlers are notified before the radio policy is set to ON.
                handleRadioOn();

                dummyConn.setRadioPolicy(RadioPolicy.ON);
                // The routing manager is started only if it is stopped, and the "radio is on" line
                // is logged only in that case.
                if (rm.isRunning() == false) {
                    if (rm.start()) {
                        logger.log("routing manager started", LogLevel.DEBUG);
                    } else {
                        logger.log("ERROR: routing manager not started", LogLevel.DEBUG);
                    }
                    logger.log("radio is on, time off : " + time, LogLevel.DEBUG);
                }
            }
    }
    }

    /**
     * The count is clamped at 0, so extra calls cannot push it negative, and the radio is shut
     * down whenever the count is 0 after the decrement.
     */
    public synchronized void turnRadioOff(){
        radioOffTime = GlobalTime.getGlobalTime();
        if (radioOnTime > 0 && radioOffTime > 0) {
            time = (radioOffTime - radioOnTime);
        }

        radioOnCount--;
        if (!SensorFramework.isRunningOnHost) {
            if (radioOnCount < 0) {
                logger.log("too many people turning the radio off", LogLevel.DEBUG);
                radioOnCount = 0;
            }
            if ( radioOnCount == 0 ){
                // Handlers are told first, then the code waits 2000 ms, then it sets the radio
                // policy to OFF and stops the routing manager.
                handleRadioOff();
                Utils.sleep(2000);
                dummyConn.setRadioPolicy(RadioPolicy.OFF);
                rm.stop();
                logger.log("radio is off, time on : " + time, LogLevel.DEBUG);
            }
        }
    }

    private Vector radioStateHandlers = new Vector();

    public void handleRadioOn(){
        // Handlers are called in the order they were added.
        for ( int x = 0; x < radioStateHandlers.size(); x++){
                ( (RadioStateHandler)radioStateHandlers.elementAt(x)).handleRadioOn();
        }
    }

    public void handleRadioOff(){
         logger.log("radio power off", LogLevel.DEBUG);

        for ( int x = 0; x < radioStateHandlers.size(); x++){
                ( (RadioStateHandler)radioStateHandlers.elementAt(x)).handleRadioOff();
        }
    }

    public void clearOutboundQueues(){
        outboundQ.clear();
    }

    Vector listeners = new Vector();

    public void registerNodeEventListener(EventListener listener, int event_type){
        // Duplicates are ignored. event_type is not used, so every listener receives every event
        // except INFO.
        if (!listeners.contains(listener)){
            listeners.addElement(listener);
        }
    }

    public void addChannelHandler( ChannelHandler handler ){

    }

    EventWaitingList awaitingAck = new EventWaitingList();
    private EventQueue outboundQ;
    private IRoutingManager rm;
    public static final int RESEND_COUNT = 0;
    public static final int WAITING_ACK = 1;
    public static final int REQUEST_STREAM_PORT = 0x30001;
    public static final int GRANT_STREAM_PORT = 0x30002;

    public int getStats(int stat){
        // RESEND_COUNT and WAITING_ACK come from awaitingAck; any other code returns 0.
        switch ( stat ){
            case RESEND_COUNT:
                return awaitingAck.getResendCount();
            case WAITING_ACK:
                return awaitingAck.getWaitingCount();
            default:
        }
        return 0;
    }

    public void handleNodeEvent(Event evt){

        // A flagged incoming event is answered with an Information(ACK) addressed to its sender.
        // The reply carries the same hashcode and timestamp so the sender can match it.
        if ( evt.isFlagged(Event.FLAG_REQUEST_ACK) ) {
            Information ack = new Information( Information.ACK );
            ack.setHashcode(evt.getHashcode());
            ack.setSender(SensorFramework.getInstance().getGUID() );
            ack.setDestination(evt.getSender());
            ack.setTimestamp(evt.getTimestamp());

            logger.log("sending ack for " + ack.getHashcode(), LogLevel.DEBUG);

            outbound(ack);
        }



        if ( evt.getSender() == SensorFramework.getInstance().getGUID() ) {
        }


        // Handle special reserved events if necessary.
        switch ( evt.getType() ){
            case Event.CONFIG :
                // An event that is not already a Configuration is wrapped in one.
                Configuration config = (evt instanceof Configuration ) ? (Configuration)evt : new Configuration(evt);
                switch ( config.getConfigType() ){
                    default:
                }
                break;
            default:
        }

        switch( evt.getType() ){
            // INFO events settle the matching entry in awaitingAck and are not passed to
            // listeners.
            case Event.INFO :
                Information ack = new Information(evt );
                awaitingAck.ack(ack);
                break;
            default:
                // resetRead is called before each listener so that each one reads the event from
                // the start; an IOException from one listener is printed and the loop goes on to
                // the next.
                for ( int x = 0; x < listeners.size(); x++) {
                try{
                    evt.resetRead();
                    ( (EventListener)listeners.elementAt(x) ).handleNodeEvent( evt );
                }catch(IOException ex){
                    ex.printStackTrace();
                }

                }
                break;
        }





    }



}
