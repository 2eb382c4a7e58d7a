/*
 * Reports the next hop toward the root and whether one exists.
 */
package org.evleto.ctp.routing;

public interface UnicastNameFreeRouting {
	long nextHop();
	boolean hasRoute();
}
