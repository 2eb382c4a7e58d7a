/*
 * Stand-in (stubs/) for the device SDK's properties class; java.util.Properties does the work.
 */
package com.sun.spot.util;

public class Properties extends java.util.Properties {
}
