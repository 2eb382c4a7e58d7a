/*
 * Stand-in (stubs/) for the device SDK's exception of the same name: no route to the destination.
 */
package com.sun.spot.peripheral;

public class NoRouteException extends java.io.IOException {
    public NoRouteException(String message) {
        super(message);
    }
}
