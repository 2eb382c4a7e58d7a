/*
 * A MESSAGE event built with a payload size of 1024; its pack and unpack write and read nothing.
 */
package com.sun.spotx.yggdrasil.nodeevent;

import java.io.IOException;

public class Message  extends Event
{
    long to;
    int entity;
    String message;
    
    public Message()
    {
        super(1024);
        setType(Event.MESSAGE);
    }
    public void setPriority( boolean priority )
    {
        // setType keeps the flag bits, so switching priority changes only the low 16-bit type.
        if( priority )
            setType(Event.PRIORITYMESSAGE);
        else
            setType(Event.MESSAGE);
    }
    
    public void pack() throws IOException
    {
        
    }

    public void unpack() throws IOException
    {
        
    }
}
