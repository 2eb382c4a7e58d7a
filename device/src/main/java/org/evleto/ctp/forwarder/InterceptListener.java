/*
 * Lets a client inspect a packet in transit and decide whether to forward it.
 */
package org.evleto.ctp.forwarder;

public interface InterceptListener
{
  public boolean forward(byte[] payload,int offset, int len);
}
