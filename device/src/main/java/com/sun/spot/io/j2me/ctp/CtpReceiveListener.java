/*
 * Callback that CtpConnection invokes with packets delivered for its client id.
 */
package com.sun.spot.io.j2me.ctp;

public interface CtpReceiveListener {
    public void receive(CtpPacket packet);
}
