/*
 * Callback reporting a sent packet and whether the forwarder's send succeeded.
 */
package com.sun.spot.io.j2me.ctp;

public interface CtpSendListener {
    public void sendDone(CtpPacket packet, boolean success);
}
