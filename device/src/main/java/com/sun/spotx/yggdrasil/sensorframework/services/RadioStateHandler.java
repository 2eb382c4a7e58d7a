/*
 * Callbacks to switch the radio on or off, plus registration of another such handler.
 */
package com.sun.spotx.yggdrasil.sensorframework.services;

public interface RadioStateHandler {

    public void handleRadioOn();

    public void handleRadioOff();

    public void registerRadioStateHandler(RadioStateHandler radioStateHandler);
}
