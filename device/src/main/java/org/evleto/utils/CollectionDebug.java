package org.evleto.utils;

import com.sun.spot.util.IEEEAddress;

public class CollectionDebug {

  /**
   * True, so every log call prints.
   */
  private static final boolean DEBUG = true;

  /**
   * Logs some event that has just happened by printing it to standard output.
   * @param msg Name of this event.
   */
  public static void logEvent(String msg) {
    if (DEBUG) {
      System.out.println("[CollectionDebug] " + msg);
    }
  }

  /**
   * Addresses are printed in dotted hex, sequence number as decimal.
   */
  public static void logEventMsg(String msg, int seq, long origin, long dest) {
    if (DEBUG) {
      System.out.println("[CollectionDebug] " + msg + " " + seq + " " + IEEEAddress.toDottedHex(origin) + " "
              + IEEEAddress.toDottedHex(dest));
    }
  }

  public static void logEventRoute(String msg, long addr, int metric, int parent) {
    if (DEBUG) {
      System.out.println("[CollectionDebug] " + msg + " " + IEEEAddress.toDottedHex(addr) + " " + metric + " " + parent);
    }
  }
}
