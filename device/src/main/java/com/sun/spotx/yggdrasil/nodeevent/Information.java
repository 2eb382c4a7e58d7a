/*
 * An INFO event whose payload is a single int code such as ACK or NACK.
 */
package com.sun.spotx.yggdrasil.nodeevent;

import java.io.IOException;

public class Information extends Event 
{
	public static final int ACK = Event.FLAG_PRIORITY + 0x0000;
	public static final int NACK = 0x20000;

	/**
	 * Separate from Event's private type word, which stays INFO; this is the int packed as the
	 * payload's four bytes.
	 */
	public int type = 0;

	public Information(Event evt)
	{
		super(evt);
		try
		{
			unpack();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}

	public Information(int type)
	{
		super(4);
		setType(Event.INFO);
		this.type = type;
	}

	public void pack() throws IOException
	{
		writeInt(type);
	}

	public void unpack() throws IOException
	{
		type = readInt();
	}

}
