/*
 * Delivers collected packets at a root, given buffer, data offset and length.
 */
package org.evleto.ctp.forwarder;

public interface ReceiveListener
{
  public void receive(byte[] payload, int offset, int len);
}
