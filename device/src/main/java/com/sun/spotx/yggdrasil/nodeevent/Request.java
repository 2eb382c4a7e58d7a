package com.sun.spotx.yggdrasil.nodeevent;

import java.io.IOException;

/**
 * REQUEST event carrying the kind of request: ANNOUNCE, NOTIFY or METADATA.
 */
public class Request extends Event 
{
	private int request = 0;

	public Request(int request)
	{
		super(4);
		setType(Event.REQUEST);
		this.request = request;
	}

	public Request(Event evt)
	{
		super(evt);
		try
		{
			unpack();
		}
		catch (IOException e)
		{
		}
	}

	public int getRequest()
	{
		return request;
	}

	/**
	 * Writes from an empty payload, so packing twice gives the same bytes.
	 */
	public void pack() throws IOException
	{
		reset();
		writeInt(request);
	}

	public void unpack() throws IOException
	{
		resetRead();
		request = readInt();
	}
}
