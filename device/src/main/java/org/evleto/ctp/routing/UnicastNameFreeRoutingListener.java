/*
 * Callbacks for when the routing engine finds or loses a route.
 */
package org.evleto.ctp.routing;

public interface UnicastNameFreeRoutingListener {

	void routeFound();

	void noRoute();
}
