/*
 * Stand-in (stubs/) for the device SDK's utility class: the members the project calls.
 */
package com.sun.spot.util;

public class Utils {

    public static final int SIZE_OF_LONG = 8;

    /** Sleeps for the given milliseconds; an interrupt ends the sleep early. */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The bytes as signed decimal values, e.g. "[1, -2, 3]". */
    public static String stringify(byte[] bytes) {
        return java.util.Arrays.toString(bytes);
    }

    public static long readBigEndLong(byte[] bytes, int offset) {
        long value = 0;
        for (int i = 0; i < SIZE_OF_LONG; i++) {
            value = (value << 8) | (bytes[offset + i] & 0xFF);
        }
        return value;
    }

    public static void writeBigEndLong(byte[] bytes, int offset, long value) {
        for (int i = SIZE_OF_LONG - 1; i >= 0; i--) {
            bytes[offset + i] = (byte) value;
            value >>>= 8;
        }
    }
}
