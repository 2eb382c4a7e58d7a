/*
 * Stand-in (stubs/) for the device SDK's exception of the same name: the radio channel was busy.
 */
package com.sun.spot.peripheral;

public class ChannelBusyException extends java.io.IOException {
    public ChannelBusyException(String message) {
        super(message);
    }
}
