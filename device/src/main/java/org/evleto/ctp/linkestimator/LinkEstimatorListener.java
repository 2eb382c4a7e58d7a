/*
 * Callback told the address of a neighbour evicted from the link-estimator table.
 */
package org.evleto.ctp.linkestimator;

public interface LinkEstimatorListener {
    
    public void evicted(long neighbor);
    
}
