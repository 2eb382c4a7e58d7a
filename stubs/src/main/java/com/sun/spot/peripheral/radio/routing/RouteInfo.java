/*
 * Stand-in (stubs/) for the device SDK's route table entry.
 */
package com.sun.spot.peripheral.radio.routing;

public class RouteInfo {
}
