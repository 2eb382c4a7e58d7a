/*
 * A queue of events with a one-step push-back through unget and a packet-count estimate.
 */
package com.sun.spotx.yggdrasil.nodeevent;

public interface EventQueue 
{
    public void put(Event evt);
    public Event get();
    public void unget(Event evt);
    public int getExpectedPacketCount();
    public boolean isEmpty();
    public void clear();
}
