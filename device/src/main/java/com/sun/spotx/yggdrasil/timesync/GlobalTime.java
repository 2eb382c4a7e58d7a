package com.sun.spotx.yggdrasil.timesync;

/**
 * The network-wide clock: this node's clock plus the offset that the last time base set, which
 * nodes take from the time their sink sends.
 */
public class GlobalTime {

    private static long offset = 0;

    public static long getGlobalTime() {
        return System.currentTimeMillis() + offset;
    }

    public static void setGlobalTimeBase(long time) {
        offset = time - System.currentTimeMillis();
    }
}
