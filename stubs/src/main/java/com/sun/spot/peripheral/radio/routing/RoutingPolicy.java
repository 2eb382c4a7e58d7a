/*
 * Stand-in (stubs/) for the device SDK's mesh routing policy value.
 */
package com.sun.spot.peripheral.radio.routing;

public class RoutingPolicy {
    private final int policy;

    public RoutingPolicy(int policy) {
        this.policy = policy;
    }
}
