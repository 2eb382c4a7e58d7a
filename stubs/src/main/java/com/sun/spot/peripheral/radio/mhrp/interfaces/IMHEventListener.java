/*
 * Stand-in (stubs/) for the device SDK's mesh routing event listener type.
 */
package com.sun.spot.peripheral.radio.mhrp.interfaces;

public interface IMHEventListener {
}
