package com.sun.spotx.yggdrasil.nodeevent.proxies;

import com.sun.spot.io.j2me.ctp.CtpConnection;
import com.sun.spot.io.j2me.ctp.CtpPacket;
import com.sun.spot.io.j2me.ctp.CtpSendListener;
import com.sun.spot.util.Queue;
import com.sun.spotx.yggdrasil.nodeevent.Event;
import com.sun.spotx.yggdrasil.nodeevent.EventListener;
import com.sun.spotx.yggdrasil.nodeevent.EventQueue;
import com.sun.spotx.yggdrasil.nodeevent.GenericEvent;

import java.io.IOException;

import javax.microedition.io.Connector;

/**
 * Proxy implementation for directional routing.
 */
public class CTPListener implements EventListener, CtpSendListener{

	/**
	 * Written once at the end of every packet. Its payload size is taken off the 50-byte limit
	 * below.
	 */
	private static GenericEvent nullEvent = new GenericEvent(0); 
	//maximum payload size for sending an aggregated packet
	private static final int PACKET_SIZE = 50 - nullEvent.getExpectedPayloadSize();
	//maximum size of send queue
	private static final int SND_QUEUE_SIZE = 10;
	//reference to connection to the parent
	private CtpConnection connection = null;
	//internal packet that events are aggregated into
	private CtpPacket packet = null;
	private Queue sndQueue;
	private boolean lastResult = false;
	/**
	 * Monitor that deflateQ waits on after each packet until sendDone reports the result, which
	 * also sets done, so a result that comes before the wait is not missed.
	 */
	private Object busy = new Object(); 
	private boolean done = false;
		
	public static CTPListener singleton = null;
	public CTPListener(){
		super();
		
		sndQueue = new Queue();
		//open a connection immediately to root node
		open();
	}
	
	private void open(){
		try{
			connection = (CtpConnection) Connector.open("ctp://");
			//NOTE: create max-sized datagram for aggregation within the protocol (can be improved)
			packet = (CtpPacket) connection.newDatagram(connection.getMaximumLength());
			//get notified when a send completes
			connection.addSendListener(this);
		}catch(IOException ex){
			ex.printStackTrace();
			close();
		}
	}
	
	public boolean closed(){
		return connection == null;
	}
	
	public void close(){
		try{
			connection.close();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			connection = null;
			packet = null;
		}
	}
	
	/**
	 * Sends the queue as packets of at most PACKET_SIZE event bytes and blocks on each send until
	 * sendDone reports back. An event that would overflow a packet is put back and starts the next
	 * one. An event larger than PACKET_SIZE aborts with IOException. A failed send also aborts,
	 * leaving later events queued.
	 */
	public void deflateQ(EventQueue q) throws IOException{
		Event e = null;
		if(closed()){
			open();
		}
		if(closed()){
			throw new IOException("Ctp connection could not be opened");
		}
		if(!q.isEmpty()){
			//deflate events to the root node until we send all
			while(!q.isEmpty()){
				packet.reset();
				int payload_cnt = 0;
				while(!q.isEmpty()){
					e = q.get();
					//event is larger than packet size
					if(e.getExpectedPayloadSize() > PACKET_SIZE){
						throw new IOException("Payload size greater than packet size.");
					}
					//track payload cnt
					payload_cnt += e.getExpectedPayloadSize();
					// The event does not fit, so it goes back to the queue for the next packet.
					if(payload_cnt > PACKET_SIZE){
						q.unget(e);
						break;
					}
					try{
						e.toDatagram(packet);
					}catch(IOException ex){
						throw new IOException("Ctp could not send the packet");
					}
					e.free();
				}
				nullEvent.setTimestamp();
				nullEvent.toDatagram(packet);
				done = false;
				try{
					connection.send(packet);
				}catch(IOException ex){
					throw new IOException("Ctp could not send the packet");
				}
				
				// lastResult is read only after sendDone has set done.
				synchronized(busy){
					try{
						while(!done) busy.wait();
					}catch(InterruptedException e1){
					e1.printStackTrace();
					}
				}
				if(!lastResult) throw new IOException("CTP could not send the packet");
				
			}
		}
	}
	
	/**
	 * Sends one event per packet, followed by the null event. On failure the connection is dropped
	 * and reopened on the next call.
	 */
	public void handleNodeEvent(Event evt) {
		if(closed()){
			open();
		}
		if(closed()){
			return;
		}
		//TODO: we will not use aggregation of datagrams
		
		try{
			packet.reset();
			evt.toDatagram(packet);
			nullEvent.setTimestamp();
			nullEvent.toDatagram(packet);
			connection.send(packet);
		}catch(IOException e){
			//on exception drop the connection
			close();
		}
	}
	
	/**
	 * Called by the CTP connection when a send completes. Stores the outcome and wakes deflateQ.
	 */
	public void sendDone(CtpPacket packet, boolean result) {
		lastResult = result;
		synchronized(busy){
			done = true;
			busy.notifyAll();
		}
	}
}
