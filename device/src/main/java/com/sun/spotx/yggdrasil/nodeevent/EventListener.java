/*
 * Callback through which a component receives node events.
 */
package com.sun.spotx.yggdrasil.nodeevent;

public interface EventListener 
{

    public void handleNodeEvent(Event evt);
}
