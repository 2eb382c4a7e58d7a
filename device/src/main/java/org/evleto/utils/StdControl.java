package org.evleto.utils;

/**
 * Both calls report success as a boolean instead of throwing.
 */
public interface StdControl {

    /**
     * Start the interface.
     * @return True if successful. False otherwise.
     */
    public boolean start();

    /**
     * Stop the interface.
     * @return True if successful. False otherwise.
     */
    public boolean stop();
}
