package com.sun.spotx.yggdrasil.nodeevent;

/**
 * Callback for events, registered through EventHandler with an event type.
 */
public interface EventListener 
{

    public abstract void handleNodeEvent(Event evt);
}
