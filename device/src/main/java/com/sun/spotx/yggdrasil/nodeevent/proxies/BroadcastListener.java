package com.sun.spotx.yggdrasil.nodeevent.proxies;

/** 
 * Extension of RadiogramListener to route events over broadcast connectory type. 
 */
public class BroadcastListener extends RadiogramListener {
    public BroadcastListener() {
        super("broadcast");
        // Replaces the "broadcast" name given to super, so equals() compares against this dotted
        // address instead.
        address = "0000.0000.0000.FFFF";
    }
}
