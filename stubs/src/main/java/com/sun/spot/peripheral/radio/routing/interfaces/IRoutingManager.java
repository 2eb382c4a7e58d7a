/*
 * Stand-in (stubs/) for the device SDK's routing manager type: the members the project calls.
 */
package com.sun.spot.peripheral.radio.routing.interfaces;

public interface IRoutingManager {
    public boolean start();
    public boolean stop();
    public boolean isRunning();
}
