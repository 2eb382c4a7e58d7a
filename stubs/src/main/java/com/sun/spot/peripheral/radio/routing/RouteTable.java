/*
 * Stand-in (stubs/) for the device SDK's route table: entries by destination address.
 */
package com.sun.spot.peripheral.radio.routing;

import java.util.Hashtable;

public class RouteTable {
    private final Hashtable entries = new Hashtable();

    public RouteInfo getEntry(long destination) {
        return (RouteInfo) entries.get(Long.valueOf(destination));
    }
}
