/*
 * Tells a client whether its queued packet was delivered or dropped.
 */
package org.evleto.ctp.forwarder;

public interface SendListener
{
  public void sendDone(byte[] payload, boolean ok);
}
