package org.evleto.ctp.linkestimator;

/**
 * Link quality is reported as EETX in tenths of a transmission. 255 means unknown or unusable.
 */
public interface LinkEstimator {
	
	// These commands allow the caller to control entries in the neighbour table
	public int getLinkQuality(long neighbour);
	
	/**
	 * Insertion may evict another neighbour. Pinned entries are never evicted.
	 */
	public void insertNeighbor(long neighbour);
	public void pinNeighbor(long neighbour);
	public void unpinNeighbor(long neighbour);

	// Update information in the link table
	public void txAck(long neighbour);
	/**
	 * Acked and unacked data sends feed a separate data-driven EETX estimate, updated every few
	 * sends.
	 */
	public void txNoAck(long neighbour);
	/**
	 * Restarts the data-driven window without touching the current EETX.
	 */
	public void clearDLQ(long neighbour);

}
