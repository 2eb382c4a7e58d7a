/*
 * Callback for one received radiogram with its type byte and port.
 */
package com.sun.spotx.yggdrasil.sensorframework.services;

import com.sun.spot.io.j2me.radiogram.Radiogram;

public interface PacketHandler {
    public void handlePacket(byte type, Radiogram packet, int port);
}
