package com.sun.spotx.yggdrasil.nodeevent;

import java.io.IOException;

/**
 * METADATA event describing a sensor. Its callers write and read the payload field by field, so
 * pack and unpack leave it as it is.
 */
public class MetaData extends Event 
{
	public MetaData()
	{
		setType(Event.METADATA);
	}

	public MetaData(Event evt)
	{
		super(evt);
	}

	public void pack() throws IOException
	{
	}

	public void unpack() throws IOException
	{
	}
}
