package com.sun.spotx.yggdrasil.routing;

/**
* A System developer should implement this interface in his
* nodemanager(s) in order to handle events in the specefied event channel.
* @see YggdrasilRouter.atNextCycle()
*/
public interface ChannelHandler {
    /**
     * Called with the channel whose queued events this handler should process.
     */
    public void dequeueEvents(EventChannel events);
}
