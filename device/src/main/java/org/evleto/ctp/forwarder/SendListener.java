package org.evleto.ctp.forwarder;

public abstract interface SendListener
{
  /**
   * ok is true after an ack or root loopback, and false once retries are exhausted.
   */
  public abstract void sendDone(byte[] payload, boolean ok);
}
