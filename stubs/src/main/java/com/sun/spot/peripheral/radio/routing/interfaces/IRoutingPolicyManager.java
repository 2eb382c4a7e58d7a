/*
 * Stand-in (stubs/) for the device SDK's routing policy manager type.
 */
package com.sun.spot.peripheral.radio.routing.interfaces;

import com.sun.spot.peripheral.radio.routing.RoutingPolicy;

public interface IRoutingPolicyManager {
    public void policyHasChanged(RoutingPolicy policy);
}
