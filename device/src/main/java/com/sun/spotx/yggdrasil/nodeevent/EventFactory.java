/*
 * Creates Sample events, links each one to a lazily created shared factory, and counts allocations
 * and frees; free adds to the count and asks the VM to collect garbage.
 */
package com.sun.spotx.yggdrasil.nodeevent;

import com.sun.spotx.yggdrasil.sensorframework.Sensor;

public class EventFactory 
{
	protected static EventFactory instance = null;
	private static long events_allocated = 0;
	private static long events_freed = 0;

        
	public Sample newSample(Sensor sensor)
	{
		return newSample(sensor.getExpectedSize());
	}

	public static Sample newSample(int size)
	{
		Sample sample = new Sample(size);
		events_allocated++;
                sample.setFactory(getInstance());
		return sample;
	}

	public static EventFactory getInstance()
	{
		if (instance == null)
		{
			instance = new EventFactory();
		}
		return instance;
	}

        public void free( Event evt )
        {
            // Only counts; the event itself is not tracked, so allocated minus freed shows the
            // Samples not yet freed, if each is freed once.
            events_freed++;
            System.gc();
        }
        
	public long getAllocatedCount()
	{
		return events_allocated;
	}

	public long getFreedCount()
	{
		return events_freed;
	}
}
