/*
 * Stand-in (stubs/) for the eDemo board's tri-colour LED type.
 */
package com.sun.spot.sensorboard.peripheral;

public interface ITriColorLED {
    public void setColor(LEDColor color);
    public void setOn();
    public void setOff();
}
