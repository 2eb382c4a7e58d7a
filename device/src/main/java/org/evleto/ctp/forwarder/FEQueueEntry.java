package org.evleto.ctp.forwarder;

/**
 * A class to hold a queue entry to forward
 */
public class FEQueueEntry 
{
    /**
     * the client
     */
    int client;
    
	/**
     * The number of retries sent
     */
    int retries;
    
    /**
     * The payload of the packet;
     * the first 14 bytes of the payload are the network header
     */
    byte[] payload;
}
