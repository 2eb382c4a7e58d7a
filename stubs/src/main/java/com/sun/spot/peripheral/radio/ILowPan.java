/*
 * Stand-in (stubs/) for the device SDK's LowPan layer type.
 */
package com.sun.spot.peripheral.radio;

import com.sun.spot.peripheral.radio.routing.interfaces.IRoutingManager;

public interface ILowPan {
    public IRoutingManager getRoutingManager();
}
