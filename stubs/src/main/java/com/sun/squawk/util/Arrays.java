/*
 * Stand-in (stubs/) for the device VM's array helper.
 */
package com.sun.squawk.util;

public class Arrays {

    /**
     * Returns a new array of destLength bytes holding length bytes of src from srcFrom, placed at
     * destFrom.
     */
    public static byte[] copy(byte[] src, int srcFrom, int length, int destFrom, int destLength) {
        byte[] dest = new byte[destLength];
        System.arraycopy(src, srcFrom, dest, destFrom, length);
        return dest;
    }
}
