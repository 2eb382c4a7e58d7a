/*
 * Listens for radiograms on one port in a thread of its own and passes each one to the handlers
 * registered for its first byte, the packet type. Handlers sit in a 256-slot vector indexed by the
 * unsigned type value. Registration and dispatch share the object lock, so a handler added during
 * a dispatch waits for it to finish. start spawns a fresh thread, and the loop runs only while
 * that thread is still the current one, the run flag is set and status is RUNNING. The connection
 * is closed when the loop ends.
 */
package com.sun.spotx.yggdrasil.sensorframework.services;

import com.sun.spot.io.j2me.radiogram.Radiogram;
import com.sun.spot.io.j2me.radiogram.RadiogramConnection;
import com.sun.spot.peripheral.radio.RadioPolicy;
import com.sun.spotx.yggdrasil.logging.LogLevel;
import com.sun.spotx.yggdrasil.logging.Logger;
import com.sun.spotx.yggdrasil.logging.LoggerFactory;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;

public class PacketServer implements Runnable {
    /**
     * start moves STOPPED or STOPPING to STARTING, run moves to RUNNING once the connection is
     * open, stop requests STOPPING, and the owning thread's exit sets STOPPED.
     */
    private static final int STOPPED = 0;
    private static final int RUNNING = 1;
    private static final int STOPPING = 2;
    private static final int STARTING = 3;
    private Vector discovering;
    private boolean running = true;
    Vector registeredHandlers;

    private int port = 4;
    private int status = STOPPED;
    private Thread thread = null;
    private String name = "Command Server";
    private Logger logger ;

    public PacketServer(int port) {
        discovering = new Vector();
        // can handle 256 different types
        registeredHandlers = new Vector(256);
        // Gives every type from 0 to 255 an empty list to append to.
        for (int x = 0; x < 256 ; x++) {
            registeredHandlers.addElement(new Vector());
        }
        this.port = port;
        logger = 
            LoggerFactory.createLogger("PacketServer");
    }

    /**
     * Masking maps the signed byte to 0..255; for example (byte) 0x80, which is -128, uses slot
     * 128. A handler registered twice for one type is called twice per packet.
     */
    public synchronized void registerHandler(PacketHandler handler, byte type) {
        logger.log("registering packethandler " + handler.toString()+ " for type "+ type,
            LogLevel.DEBUG);
        if (registeredHandlers.elementAt(type & 0xFF)==null) {
            registeredHandlers.insertElementAt(new Vector(), type & 0xFF);
        }
        ((Vector) registeredHandlers.elementAt(type & 0xFF)).addElement(handler);
    }

    public void halt() {
        running = false;
    }

    /**
     * With no address before the colon, the URL opens a server connection that receives on the
     * port. One datagram of the maximum length is allocated and reused for every receive. Failures
     * are logged, not rethrown; run checks rcvConn for null afterwards.
     */
    public void openConnection() {
        try {
            logger.log("opening radiogram connection on port " + port,LogLevel.DEBUG);
            rcvConn = (RadiogramConnection)
                Connector.open("radiogram://" + ":" + port);

            rcvConn.setRadioPolicy(RadioPolicy.AUTOMATIC);

            rdg = (Radiogram) rcvConn.newDatagram(rcvConn.getMaximumLength());

        } catch (IllegalStateException e) {
            logger.log("Broadcast cannot set the radio policy",LogLevel.ERROR);
        } catch (IOException ex) {
            logger.log("IO Exception : opening radiogram connection on port " + port,LogLevel.ERROR);
        } catch (IllegalArgumentException ex) {
            logger.log("IllegalArgumentException : connection on port " + port + " already open",LogLevel.ERROR);
        } 
    }

    /**
     * Package-visible so EventServer can change its radio policy; closed and cleared when the
     * receive loop ends.
     */
    RadiogramConnection rcvConn = null;
    Radiogram rdg = null;

    public void run() {
        byte packetType;
        try {
            openConnection();
            // Without a connection there is nothing to receive on, and the server stops.
            if (rcvConn != null) status = RUNNING;

            // A later start replaces thread, so an older thread leaves the loop at its next check.
            while(running && status == RUNNING && thread == Thread.currentThread()) {
                try {
                    // Blocks until a radiogram arrives, so stop and halt take effect only after
                    // the next packet or receive error.
                    rcvConn.receive(rdg);
                    packetType = rdg.readByte();
                    synchronized(this) {
                        Vector handlers = (Vector) registeredHandlers.elementAt(packetType & 0xFF);
                        if (handlers == null) {
                            logger.log("dont know what to do with packet : "+packetType,
                                LogLevel.DEBUG);
                        } else {
                            Enumeration e = handlers.elements();
                            while (e.hasMoreElements()) {
                                // Rewinds the shared radiogram before each handler, so each one
                                // reads from the start and not where the previous handler stopped.
                                rdg.resetRead();
                                PacketHandler handler = (PacketHandler) e.nextElement();
                                handler.handlePacket(packetType,rdg,port); 
                            }
                        }
                    }
                } catch(IOException ex) {
                } catch(Exception e) {
                    // I/O errors on receive are ignored silently and other exceptions are traced;
                    // either way the loop goes on to the next receive.
                    e.printStackTrace();
                }
            } 
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            logger.log("Closing Connection",LogLevel.DEBUG);
            // A thread that a later start replaced leaves the connection to the new thread.
            if (rcvConn != null && thread == Thread.currentThread()) {
                try {
                    rcvConn.close();
                    rcvConn = null;
                } catch(IOException ex) { }
            }
        }
        // Only the thread this server still owns marks it STOPPED, so an old thread finishing late
        // cannot overwrite a newer state. If the connection never opened, status goes from
        // STARTING to STOPPED here.
        if (thread == Thread.currentThread()) status = STOPPED;
    }

    /**
     * Only requests the stop; the loop sees it after its current receive returns.
     */
    public boolean stop() {
        if (status != STOPPED) {
            status = STOPPING;
            logger.log("stopping...",LogLevel.DEBUG);
        }
        return(true);
    }

    /**
     * Has no effect while STARTING or RUNNING. The thread runs two steps above normal priority.
     */
    public boolean start() {
        if (status == STOPPED || status == STOPPING) {
            status = STARTING;
            running = true;
            thread = new Thread(this,name);
            thread.setPriority(Thread.NORM_PRIORITY + 2);
            thread.start();
            logger.log("starting...",LogLevel.DEBUG);
        }
        return(true);
    }

    public boolean getEnabled() {
        return(true);
    }

    public void setEnabled(boolean enable) {
    }

    public String getName() {
        return(name);
    }
    public void setName(String who) {
        if (who != null) name = who;
    }

    public boolean isRunning() {
        // STARTING counts as running even though the connection may still fail to open.
        return((status == RUNNING) || (status == STARTING));
    }

    public int getStatus() {
        return(status);
    }

}
