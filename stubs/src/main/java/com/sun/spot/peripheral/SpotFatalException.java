/*
 * Stand-in (stubs/) for the device SDK's exception of the same name: an unrecoverable error of the device platform.
 */
package com.sun.spot.peripheral;

public class SpotFatalException extends RuntimeException {
    public SpotFatalException(String message) {
        super(message);
    }
}
