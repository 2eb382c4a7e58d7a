/*
 * Callback through which CtpConnection hands forwarded packets to client code for a boolean
 * decision.
 */
package com.sun.spot.io.j2me.ctp;

public interface CtpInterceptListener {
    public boolean forward(CtpPacket packet);
}
