/*
 * Stand-in (stubs/) for the device SDK's routing policy manager. There is no mesh routing here;
 * it keeps the policy it was last given.
 */
package com.sun.spot.peripheral.radio.routing;

import com.sun.spot.peripheral.radio.routing.interfaces.IRoutingPolicyManager;

public class RoutingPolicyManager implements IRoutingPolicyManager {

    private static final RoutingPolicyManager instance = new RoutingPolicyManager();
    private RoutingPolicy policy;

    public static IRoutingPolicyManager getInstance() {
        return instance;
    }

    public void policyHasChanged(RoutingPolicy newPolicy) {
        policy = newPolicy;
    }
}
