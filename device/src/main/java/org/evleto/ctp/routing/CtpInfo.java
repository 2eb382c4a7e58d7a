/*
 * Exposes a collection-tree router's current parent, path ETX, per-neighbor congestion and table
 * entries, plus calls that trigger route recomputation or faster beaconing.
 */
package org.evleto.ctp.routing;

public interface CtpInfo {
	public long getParent();
	public int getEtx();
	public void triggerRouteUpdate();
	public void triggerImmediateRouteUpdate();
	public void recomputeRoutes();
	public void setNeighborCongested(long neighbor, boolean is_congested);
	public boolean isNeighborCongested(long neighbor);
	public int numNeighbors();
	public int getNeighborLinkQuality(int n);
	public int getNeighborRouteQuality(int n);
	public long getNeighborAddr(int n);
}
