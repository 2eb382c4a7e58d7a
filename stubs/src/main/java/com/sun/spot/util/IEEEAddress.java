/*
 * Stand-in (stubs/) for the device SDK's IEEE address helper: a 64-bit radio address written as
 * four dotted groups of four hex digits, e.g. 0014.4F01.0000.0A01.
 */
package com.sun.spot.util;

public class IEEEAddress {

    public static String toDottedHex(long address) {
        String hex = Long.toHexString(address).toUpperCase();
        hex = "0000000000000000".substring(hex.length()) + hex;
        return hex.substring(0, 4) + "." + hex.substring(4, 8) + "." + hex.substring(8, 12) + "." + hex.substring(12);
    }

    /** Parses the dotted form (dots are optional); throws IllegalArgumentException if it is not hex. */
    public static long toLong(String address) {
        String hex = address.replace(".", "");
        if (hex.length() == 0 || hex.length() > 16) {
            throw new IllegalArgumentException("not an IEEE address: " + address);
        }
        try {
            return Long.parseUnsignedLong(hex, 16);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not an IEEE address: " + address);
        }
    }
}
