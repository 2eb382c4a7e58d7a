/*
 * Stand-in (stubs/) for the device SDK's radiogram connection type.
 */
package com.sun.spot.io.j2me.radiogram;

import com.sun.spot.peripheral.radio.RadioPolicy;

import javax.microedition.io.DatagramConnection;

public interface RadiogramConnection extends DatagramConnection {
    public void setMaxBroadcastHops(int hops);
    public void setRadioPolicy(RadioPolicy policy);
}
