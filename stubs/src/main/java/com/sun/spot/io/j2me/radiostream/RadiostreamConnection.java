/*
 * Stand-in (stubs/) for the device SDK's radiostream connection type.
 */
package com.sun.spot.io.j2me.radiostream;

import javax.microedition.io.StreamConnection;

public interface RadiostreamConnection extends StreamConnection {
    /** Reads wait at most this many milliseconds, then throw an IOException. */
    public void setTimeout(long timeout);
}
