package com.sun.spotx.yggdrasil.nodeevent;

import java.io.IOException;

/**
 * NOTIFY event carrying who sends it: 1 from a node, 2 from the host or sink. A NOTIFY that
 * carries nothing reads as 0.
 */
public class Notification extends Event 
{
	private int notification = 0;

	public Notification(int notification)
	{
		super(4);
		setType(Event.NOTIFY);
		this.notification = notification;
	}

	public Notification(Event evt)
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

	public int getNotification()
	{
		return notification;
	}

	public void pack() throws IOException
	{
		reset();
		writeInt(notification);
	}

	public void unpack() throws IOException
	{
		resetRead();
		notification = readInt();
	}
}
