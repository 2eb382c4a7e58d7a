/*
 * An event with no subclass fields: pack and unpack do nothing, so it carries only the header and
 * whatever payload bytes it is given.
 */
package com.sun.spotx.yggdrasil.nodeevent;

import java.io.IOException;

public class GenericEvent extends Event 
{

	public GenericEvent()
	{
	}

	public GenericEvent(int type)
	{
		setType(type);
	}
        public GenericEvent(byte[] arr)
        {
                super(arr);
        }

	public void pack() throws IOException
	{
	}

	public void unpack() throws IOException
	{
	}

}
