/*
 * Stand-in (stubs/) for the device SDK's route discovery callback type.
 */
package com.sun.spot.peripheral.radio.routing.interfaces;

public interface RouteEventClient {
}
