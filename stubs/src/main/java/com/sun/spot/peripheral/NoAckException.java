/*
 * Stand-in (stubs/) for the device SDK's exception of the same name: no acknowledgement came back from the receiving radio.
 */
package com.sun.spot.peripheral;

public class NoAckException extends java.io.IOException {
    public NoAckException(String message) {
        super(message);
    }
}
