/*
 * Lets a caller make this node the tree root, or query that.
 */
package org.evleto.ctp.routing;

public interface RootControl {
	public void setRoot(boolean root);
	public boolean isRoot();
}
