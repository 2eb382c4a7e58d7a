/*
 * A listener that also lets other listeners register for a given event type.
 */
package com.sun.spotx.yggdrasil.nodeevent;

public interface EventHandler extends EventListener 
{

    public void registerNodeEventListener(EventListener listener, int eventType);

}
