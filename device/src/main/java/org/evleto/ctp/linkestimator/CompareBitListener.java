/*
 * Decides whether a packet's sender may displace a neighbour when the estimator's table is full.
 */
package org.evleto.ctp.linkestimator;

import com.sun.spot.peripheral.radio.LowPanHeaderInfo;

public interface CompareBitListener { 
	public boolean shouldInsert(byte[] payload, LowPanHeaderInfo info, boolean acked);
}
