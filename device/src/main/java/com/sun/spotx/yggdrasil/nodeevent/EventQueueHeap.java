/*
 * An in-memory event queue that tracks the summed expected payload size of queued events to
 * estimate how many 1200-byte packets they fill. unget holds one event aside, and get returns it
 * before the queue head.
 */
package com.sun.spotx.yggdrasil.nodeevent;

import com.sun.spot.util.Queue;
import com.sun.spotx.yggdrasil.logging.LogLevel;
import com.sun.spotx.yggdrasil.logging.Logger;
import com.sun.spotx.yggdrasil.logging.LoggerFactory;

public class EventQueueHeap implements EventQueue 
{
	private static final int PACKET_SIZE = 1200;
	/**
	 * Includes the held-back event: put and unget add its size, and get subtracts it.
	 */
	private int byte_count = 0;
	Queue events = new Queue();
        Event ungotten = null;

	private Logger logger = LoggerFactory.createLogger("EventQueueHeap");
        public synchronized void clear()
        {
            if( !events.isEmpty() )
            {
                logger.log("Emptying the EventQueueHeap.", LogLevel.DEBUG);
                events.empty();
            }
            ungotten = null;
            byte_count = 0;
        }
        
	public synchronized void put(Event evt)
	{
		byte_count += evt.getExpectedPayloadSize();
		events.put(evt);
	}

	public synchronized Event get()
	{
                Event e;
                if( ungotten != null )
                {
                    e = ungotten;
                    ungotten = null;
                }
                else
                {
                    e = (Event)events.get(0);
                }
		byte_count -= e.getExpectedPayloadSize();
		return e;
	}

        public synchronized void unget(Event evt)
        {
                byte_count += evt.getExpectedPayloadSize();
                // Only one event is held; a second unget before get replaces the first.
                ungotten = evt;
        }

	public int getExpectedPacketCount()
	{
		// Rounds up only when more than one byte remains: 2500 bytes gives 2 + 1 = 3, and 2401
		// gives 2.
		return (byte_count / PACKET_SIZE)  + (byte_count % PACKET_SIZE > 1 ? 1 : 0) ; 
	}
        
	public synchronized boolean isEmpty()
	{
		return events.isEmpty() && ungotten == null;
	}
}
