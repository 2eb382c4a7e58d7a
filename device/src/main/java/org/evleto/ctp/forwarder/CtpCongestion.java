package org.evleto.ctp.forwarder;

/**
 * A congestion control interface. The client has a getter that can be
 * queried and a setter to set the congestion state.
 */
public interface CtpCongestion 
{
	/**
	 * Set the state of the client
	 */
	public void setClientCongested(boolean set);
	
	/**
	 * Return if the client is congested
	 */
	public boolean isCongested();
}
