package org.evleto.ctp.forwarder;

public abstract interface InterceptListener
{
  /**
   * Return true to let the packet be forwarded. The offset skips the 14-byte header.
   */
  public abstract boolean forward(byte[] payload,int offset, int len);
}
