package com.sun.spotx.yggdrasil.nodeevent;

import java.io.IOException;

/**
 * DATA event of one sensor: the sensor id comes first in the payload, then the values the sensor
 * writes.
 */
public class Sample extends Event 
{
	private int sensorID = 0;

	public Sample(int size)
	{
		super(size);
		setType(Event.DATA);
	}

	/**
	 * Reads the sensor id of a received event, so the next read returns the first value.
	 */
	public Sample(Event evt)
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

	public void setSensorID(int id)
	{
		sensorID = id;
	}

	public int getSensorID()
	{
		return sensorID;
	}

	/**
	 * The id is written only into an empty payload: the sample is packed before its values are
	 * written and again when it is sent.
	 */
	public void pack() throws IOException
	{
		if (getLength() == 0)
		{
			writeInt(sensorID);
		}
	}

	public void unpack() throws IOException
	{
		resetRead();
		sensorID = readInt();
	}
}
