/*
 * Decodes a received radiogram into an event, and any decoding failure yields a NULL-type event
 * timestamped now rather than null.
 */
package com.sun.spotx.yggdrasil.nodeevent;

import com.sun.spot.io.j2me.radiogram.Radiogram;

public class EventDecoder 
{
	public static Event decodeEvent(Radiogram pkt)
	{
		Event result = new GenericEvent();
		try
		{
			result.fromDatagram(pkt);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			result.reset();
			result.setType(Event.NULL);
			result.setTimestamp();
		}
		return result;
	}
}
