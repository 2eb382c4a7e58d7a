/*
 * Stands in for a remote proxy but sends nothing: it uses the superclass's no-argument
 * constructor, which opens no radiogram connection. Events handed to it are dropped after a debug
 * log, while deflating a queue or sending a radiogram always throws IOException. Its own flag, not
 * a connection, decides closed().
 */
package com.sun.spotx.yggdrasil.nodeevent.proxies;

import com.sun.spot.io.j2me.radiogram.Radiogram;
import com.sun.spotx.yggdrasil.logging.LogLevel;
import com.sun.spotx.yggdrasil.logging.Logger;
import com.sun.spotx.yggdrasil.logging.LoggerFactory;
import com.sun.spotx.yggdrasil.nodeevent.Event;
import com.sun.spotx.yggdrasil.nodeevent.EventQueue;

import java.io.IOException;

/** 
 * Proxy to /dev/null
 */
public class DevNullListener extends RadiogramListener {
    
    private Logger logger;
    
    public DevNullListener() {
        logger = LoggerFactory.createLogger("DevNullListener");        
    }
    
    /**
     * Discards the event; only a debug message is logged.
     */
    public void handleNodeEvent (Event evt) {
        logger.log("sending event to /dev/null", LogLevel.DEBUG);
        return;
    }
    
    /**
     * Starts false even though no connection exists, so closed() reports open until close() is
     * called.
     */
    boolean closed = false;
    public void close() {
        closed = true;
    }
    
    public boolean closed() {
        return closed;
    }
    
    public void debug(String txt) {
        return;
    }
    
    public void deflateQ(EventQueue q) throws IOException {
        throw new IOException("attempt to deflate queue to /dev/null");
    }
    
    /**
     * Always false, so an address comparison never matches this proxy.
     */
    public boolean equals(String add) {
        return false;
    }
    
    public void log(String txt) {
        return;
    }
    
    protected void send(Radiogram dgm) throws IOException {
        throw new IOException("cant send radiogram to /dev/null");
    }
    
    public void sleep() {
        return;
    }
}
