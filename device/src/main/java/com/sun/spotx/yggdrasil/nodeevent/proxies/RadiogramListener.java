package com.sun.spotx.yggdrasil.nodeevent.proxies;

import com.sun.spot.io.j2me.radiogram.Radiogram;
import com.sun.spot.io.j2me.radiogram.RadiogramConnection;
import com.sun.spot.peripheral.radio.RadioPolicy;
import com.sun.spot.util.IEEEAddress;
import com.sun.spotx.yggdrasil.logging.LogLevel;
import com.sun.spotx.yggdrasil.logging.Logger;
import com.sun.spotx.yggdrasil.logging.LoggerFactory;
import com.sun.spotx.yggdrasil.nodeevent.Event;
import com.sun.spotx.yggdrasil.nodeevent.EventHandler;
import com.sun.spotx.yggdrasil.nodeevent.EventListener;
import com.sun.spotx.yggdrasil.nodeevent.EventQueue;
import com.sun.spotx.yggdrasil.nodeevent.GenericEvent;
import com.sun.spotx.yggdrasil.sensorframework.SensorFramework;
import com.sun.spotx.yggdrasil.sensorframework.Switchboard;

import java.io.IOException;

import javax.microedition.io.Connector;

/**
 * <br>Proxy Event handler for off-node connections. The purpose of off-node proxies is to translate
 * events and redirect them to connected bridges for processing. Event proxy listeners
 * subscribe for events on the occording switchboard and register as listeners on logical nodes.
 *
 * <br>The cycle for routing these events is different from local routing. At a minimum call
 * registerNodeEventListener(), handleNodeEvent(). The proxy will when the time comes,
 * translate the event and send it off to the remote node. Events are discarded.
 *
 * <br>On the other hand events destined for the proxy must be handled explicitley by the consumer.
 * <p>
 * <br>This class is the actual implementation of a remote radiogram connection
 * and can be used as the base for other protocols. In order for this class to function
 * properly regardless of destination proxy, a null GenericEvent is sent at the end
 * of each packet.
*/

public class RadiogramListener implements EventHandler {

	
    /**
     * True while connection.send is running. breakSend reads it to decide whether to close.
     */
    private boolean sending = false;	
    private RadiogramConnection connection = null;
    private Radiogram radiogram;
    /**
     * Buffer used only by deflateQ, and also its lock, so handleNodeEvent's radiogram is never
     * mixed in.
     */
    private Radiogram deflate_radiogram;
    protected String address;
    private static  GenericEvent nullEvent = new GenericEvent(0);
    /**
     * 1260 matches the datagram size allocated in the constructor. Room for the closing null event
     * is reserved.
     */
    private static final int PACKET_SIZE = 1260 - nullEvent.getExpectedPayloadSize();
    /**
     * Once a packet holds 1..79 bytes and the next event would push the count past 79, the packet
     * is sent as is. For example, 60 bytes packed plus a 30-byte event gives 90, so the 60 go
     * alone. A packet grows past 79 only when it was empty or already larger.
     */
    private static final int MAX_NOFRAG_SIZE = 79;
    private Logger logger;	
    
    
    protected RadiogramListener() {
        super();
        logger = LoggerFactory.createLogger("RadiogramListener");        
    }
    
    /**
    * Opens a radiogram connection to the given remote address.
    */
    public RadiogramListener(String addy) { 
        logger = LoggerFactory.createLogger("RadiogramListener");        
        
        try {
            // The framework's standard port on the given address. If opening fails, connection
            // stays null and closed() reports true.
            connection = (RadiogramConnection) Connector.open("radiogram://" + addy + ":" + SensorFramework.STANDARD_PORT);
            connection.setMaxBroadcastHops(10);
            connection.setRadioPolicy(RadioPolicy.AUTOMATIC);
        } catch (IllegalStateException e) {
            logger.log("Broadcast cannot set the radio policy", LogLevel.ERROR );
        } catch (IOException e) {
            logger.log("Critical Error!!", LogLevel.ERROR );
            e.printStackTrace();
        }
        
        try {
            radiogram = (Radiogram)connection.newDatagram(1260);
            deflate_radiogram = (Radiogram)connection.newDatagram(1260);
            // Set only when both buffers were created.
            address = addy;
        } catch (Exception e) {
            e.printStackTrace();
        }        
    }
    /**
     * 
     * @return true if the connection to the given remote address is broken
     */
    public boolean closed(){
    	return connection == null;
    }
    /**
     * close connection to remote host
     */
    public void close(){
        logger.log("closing connection :" + address, LogLevel.DEBUG);
    	try{
    		connection.close();
    	}catch(Exception e){
    		e.printStackTrace();   		
    	}finally{
    		radiogram = null;
    		connection = null;	
    	}
    }
    /* compares the remote address, ignoring case */
    public boolean equals(String add) {
        return address.equalsIgnoreCase(add);
    }
    /**
     * True after a failed send in deflateQ. deflate_radiogram then still holds that packet and is
     * not reset until it has been resent.
     */
    private boolean packetWaiting = false;
    /**
     * This proxy aggregates the events in the queue that are meant for this address into datagrams.
     * Events for other destinations are handed to their own connections. If a send fails, the
     * packet is kept and sent first on the next call.
     * 
     * @param q the queue from which an aggregation of events will be sent
     * @throws <code>IOException</code> if the connection is closed
     */
    public void deflateQ(EventQueue q) throws IOException{
    	Event e = null;
		if(closed()){
			throw new IOException("attempt to deflate using closed connection");
		}
    	
    	//synchronized on underlying datagram
		synchronized(deflate_radiogram){
			//send the waiting packet that caused the exception from the previous attempt
			try{
				// The held packet goes out first. If it fails again, the loop is skipped and the
				// flag stays set.
				if(packetWaiting){
	            logger.log(">> [PACKET WAITING] sending packed data to " + address, LogLevel.DEBUG);
					send(deflate_radiogram);
	            logger.log("<< returned from connection.send(radiogram) ", LogLevel.DEBUG);
					packetWaiting = false;
				}
		
				//deflate events to the root node until we send all
				while (!packetWaiting && !q.isEmpty()) {
					deflate_radiogram.reset();
					int payload_cnt = 0;
					while(!q.isEmpty()){
						e = q.get();
	                
						// Events for destination 0 or for this connection's own address are packed
						// here. All others are routed elsewhere.
						if(e.getDestination() == 0L 
								|| e.getDestination() == IEEEAddress.toLong(address))
						{
							if(e.getExpectedPayloadSize() > PACKET_SIZE){
								throw new IOException("Payload size greater than packet size.");
							}
							payload_cnt += e.getExpectedPayloadSize();
							
							//proxy protocol used for non-unicast [local or distance] delivery only
							if(payload_cnt > MAX_NOFRAG_SIZE && deflate_radiogram.getLength()>0
									&& deflate_radiogram.getLength() <= MAX_NOFRAG_SIZE){
								//if event is too large for no-frag radiogtam and we have 
								//already set pending event larger than MTU we need to send
								q.unget(e);
					            logger.log(">>> sending smaller non-defrag radiogram", LogLevel.DEBUG);
								break;
							}
							//packet is full, the event goes into the next one
							if(payload_cnt > PACKET_SIZE){
								q.unget(e);
								break;
							}
		                logger.log(">> packing event for " + address, LogLevel.DEBUG);
							e.toDatagram(deflate_radiogram);
							e.free();
						}else{
		                    logger.log(">> sending event to " + IEEEAddress.toDottedHex(e.getDestination()), LogLevel.DEBUG);
							//received event is destined for some other node
		                    if(e.getDestination() == 65535L) {
		    					Switchboard.getInstance().broadcast(e);
		                    }		
							// Events for other nodes are handed over one at a time, unpacked.
							Switchboard.getInstance().findConnection(IEEEAddress.toDottedHex(e.getDestination())).handleNodeEvent(e);
							e.free();
						}
					}
					// Every packet ends with the null event, as the class comment requires.
					nullEvent.setTimestamp();
					nullEvent.toDatagram(deflate_radiogram);
		            logger.log(">> sending packed data to " + address , LogLevel.DEBUG);
					send(deflate_radiogram);
		            logger.log("<< returned from connection.send(deflate_radiogram) ", LogLevel.DEBUG);
					logger.log("Sent packet with <= " + payload_cnt + " bytes", LogLevel.DEBUG);
				}
			}catch(IOException ex){
				//catch exception here, so that we catch the right context
	            logger.log("Could not send radiogram", LogLevel.ERROR);    
				// The unsent packet stays in deflate_radiogram for the next call, which sends it
				// before anything else.
				packetWaiting = true;
			}
		}

    }
    /**
     * The proxy immediately sends and discards events upon receiving them. Synchronized, as
     * threads that hand in events at once share the one radiogram.
     */
    public synchronized void handleNodeEvent (Event evt) {
        
        try {
            logger.log("Sending event: " + evt.getType() + " address=" + IEEEAddress.toDottedHex(evt.getDestination()), LogLevel.DEBUG);
			// radiogram is reset after every send, so the next event starts a fresh packet.
			evt.toDatagram(radiogram);
			nullEvent.setTimestamp();
			nullEvent.toDatagram(radiogram);

            logger.log("radiogram destination = " + radiogram.getAddress() , LogLevel.DEBUG);
            send(radiogram);
            radiogram.reset();
            logger.log("Event sent.", LogLevel.DEBUG);
        } catch (IOException e) {
            radiogram.reset();
            logger.log("connection broken", LogLevel.ERROR);
        }
    }
	/**
	 * attempts to shutdown a currently executing send request, if this request didnt block this call does nothing. 
	 */ 
	public void breakSend(){
        // Closing the connection is how a send in progress is ended. The listener is closed
        // afterwards.
        if(sending == true && connection != null){
			close();
			sending = false;
		}
	}
    /**
     * Sends the same radiogram n times. An n of 0 or less sends nothing.
     */
    protected void sendMultipleTimes(Radiogram dgm, int n) throws IOException {
        while(n-->0) send(dgm);
    }
    /**
     *  hook for received data, does nothing here
     */
    protected void receive (Radiogram dgm) {
    }
    
    /**
     * Not used by this proxy.
     */
    public void registerNodeEventListener (EventListener listener, int event_type) {
    }
    /**
     *
     * @return <code>true</code>if a send is currently executing on this connection
     */
    public boolean isSending(){
    	return sending;
    }
    /**
    * Most important function of them all, this flag makes sure that only one thread
    * is writing to the underlying radiogram connection.
    */
	protected synchronized void send(Radiogram dgm) throws IOException{
        if (sending) {
            logger.log("colliding sends to " + dgm.getAddress(), LogLevel.ERROR);                    
        }
        sending = true;
        logger.log("trying to send radiogram to " + dgm.getAddress(), LogLevel.DEBUG);                
        try {
            connection.send(dgm);
            sending = false;
        } catch (Exception e) {
            sending = false;
            logger.log("caught exception during send to " + dgm.getAddress(), LogLevel.ERROR);                                
            logger.log("Exception message: " +  e.getMessage(), LogLevel.ERROR);                                
            throw new IOException("send failure");
        }
    }
}
