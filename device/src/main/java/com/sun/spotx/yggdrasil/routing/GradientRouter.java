package com.sun.spotx.yggdrasil.routing;

/**
* A router manager that keeps gradients and routes
* messages annonymously.
*/
public class GradientRouter implements ChannelHandler {
    
    public static final int SINK=1;
    
    /**
     * The service value is neither stored nor sent by this method.
     */
    public void advertise(int service) {
        
    }
    
    public void dequeueEvents(EventChannel c)
    {
    }
    
}
