/*
 * Receives type-0 radiograms on port 4 through a PacketServer and decodes each one into a run of
 * events. Every event goes to each registered listener, either at once on the receiving thread or,
 * after buffering is enabled, through a queue that a separate thread drains. The constructor
 * already builds the PacketServer, so handlers can be added before start. start runs a thread that
 * reads the radio address, registers this object and begins receiving. When not on the host, the
 * closing event of each packet also resets the global time base and interrupts the task manager.
 */
package com.sun.spotx.yggdrasil.sensorframework.services;

import com.sun.spot.io.j2me.radiogram.Radiogram;
import com.sun.spot.peripheral.radio.RadioFactory;
import com.sun.spot.peripheral.radio.RadioPolicy;
import com.sun.spot.util.IEEEAddress;
import com.sun.spotx.yggdrasil.logging.LogLevel;
import com.sun.spotx.yggdrasil.logging.Logger;
import com.sun.spotx.yggdrasil.logging.LoggerFactory;
import com.sun.spotx.yggdrasil.nodeevent.Event;
import com.sun.spotx.yggdrasil.nodeevent.EventDecoder;
import com.sun.spotx.yggdrasil.nodeevent.EventHandler;
import com.sun.spotx.yggdrasil.nodeevent.EventListener;
import com.sun.spotx.yggdrasil.nodeevent.EventQueue;
import com.sun.spotx.yggdrasil.nodeevent.EventQueueHeap;
import com.sun.spotx.yggdrasil.taskmanager.TaskManager;
import com.sun.spotx.yggdrasil.timesync.GlobalTime;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

public class EventServer implements 
    EventHandler,
    PacketHandler, 
    RadioStateHandler 
{
    /**
     * Filled in by the starter thread; stays 0 before it runs or when its steps throw
     * IllegalArgumentException.
     */
    private long address;
    
    public static final String SERVICE_NAME =  
        EventServer.class.getName() ;

    private static final int BASESTATION_PORT = 4;
    private PacketServer monitor;
    private Vector nodeEventListeners = new Vector();
    private Vector requestListeners = new Vector();
    /**
     * Created lazily by getInstance.
     */
    private static EventServer singleton = null;

    /**
     * Read once at class load; on the host, received packets never change the global time base.
     */
    public static final boolean isRunningOnHost = RadioFactory.isRunningOnHost();
    private Logger logger;
    /**
     * When false, handlePacket logs each packet and then drops it without decoding.
     */
    boolean enabled = true;
    private ServerStarter ripcord;

    /**
     * Created by enableBuffer; once buffered is set, events are put here instead of going to
     * listeners.
     */
    EventQueue inputq;
    private boolean buffered = false;

    private Thread forwarder;

    protected EventServer() {
        // The starter's constructor creates the PacketServer and stores it in monitor, so monitor
        // is usable as soon as construction returns.
        ripcord = new ServerStarter(this,this);
        logger = 
            LoggerFactory.createLogger("EventServer");
    
    }

    public static EventServer getInstance() {
        if (singleton == null) {
            singleton = new EventServer(); 
        }
        return(singleton);
    }

    /**
     * The contains check uses equals, so a listener equal to one already present is not added
     * again.
     */
    public synchronized void registerNodeEventListener(EventListener
            listener, int event_type) {
        // for now ignore event_type
        if (!nodeEventListeners.contains(listener)) {
            nodeEventListeners.addElement(listener);
        } 
    }

    public void registerNodeEventListener(EventListener listener) {
        registerNodeEventListener(listener,0);
    }


    public void registerPacketHandler(PacketHandler handler) {
        // Registers for packet type 0 next to this server itself, so both receive every type-0
        // radiogram.
        monitor.registerHandler(handler, (byte) 0);
    }

    /**
     * Rewinds the event before each listener so every listener reads it from the start; if
     * rewinding fails, the trace is printed and the listener is still called.
     */
    public void handleNodeEvent(Event evt) {
        for (int x = 0 ; x < nodeEventListeners.size(); x++) {
            try {
                evt.resetRead(); 
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            ((EventListener) nodeEventListeners.elementAt(x)).
                handleNodeEvent(evt);
        }
    }

    public boolean stop() {
        return(false);
    }

    /**
     * Starts the starter thread; a second call on the same instance throws from Thread.start.
     */
    public boolean start() {
        logger.log("Starting.",LogLevel.DEBUG);
        ripcord.start();
        return(true);
    }

    public boolean reset() { return(false); }

    /**
     * From now on handlePacket queues events, and a new thread loops forever taking them from the
     * queue and dispatching them.
     */
    public void enableBuffer() {
        buffered = true;
        inputq = new EventQueueHeap();
        (new Thread() {
            public void run() {
                while (true) {
                    handleNodeEvent(inputq.get());
                }
            }
        }).start();
    }

    public void setEnabled(boolean state) {
        enabled = state;
    }

    /**
     * The arrival is logged before the enabled check, so dropped packets still appear in the log.
     */
    public void handlePacket(byte type,Radiogram pkt, int port) {
        logger.log("got a packet from SPOT " + pkt.getAddress() + " @ " +
            new Date(GlobalTime.getGlobalTime()),
            LogLevel.DEBUG);

        Event evt;

        if (!enabled) return;

        // Decodes events from the same radiogram one after another until the decoder returns a
        // NULL-type event; a packet holding two events gives two dispatches and then the NULL
        // event.
        for (evt = EventDecoder.decodeEvent(pkt); 
            evt.getType() != Event.NULL; 
            evt = EventDecoder.decodeEvent(pkt)) {
            if (buffered) inputq.put(evt);
            else handleNodeEvent(evt);
        }

        // The loop only ends on a NULL event, and its timestamp becomes the new global time base.
        if ((evt.getType() == Event.NULL) && (!isRunningOnHost)) {
            GlobalTime.setGlobalTimeBase(evt.getTimestamp());
            TaskManager.getInstance().interrupt();
        }
    }

    public void registerRadioStateHandler(RadioStateHandler radioStateHandler) {}

    /**
     * rcvConn is assigned only once the packet server thread has opened its connection. A refused
     * policy change is logged and traced, not rethrown.
     */
    public void handleRadioOn() {
        try {
            monitor.rcvConn.setRadioPolicy(RadioPolicy.ON);
            logger.log("RADIO POLICY SET - ON", LogLevel.DEBUG);
        } catch(IllegalStateException ex) {
            logger.log("FAILED TO SET RADIO POLICY", LogLevel.ERROR);
            ex.printStackTrace();
        }
    }

    public void handleRadioOff() {
        try {
            monitor.rcvConn.setRadioPolicy(RadioPolicy.OFF);
            logger.log("RADIO POLICY SET - OFF", LogLevel.DEBUG);
        } catch(IllegalStateException ex) {
            logger.log("FAILED TO SET RADIO POLICY", LogLevel.ERROR);
            ex.printStackTrace();
        }
    }

    public long getAddress() {
        return address;
    }

    /**
     * Runs off the caller's thread, so start returns before the radio address is known.
     */
    private static class ServerStarter extends Thread {
        PacketHandler daddy;
        private final EventServer owner;

        public ServerStarter(EventServer server, PacketHandler hndlr) {
            owner = server;
            daddy = hndlr;
            server.monitor = new PacketServer(BASESTATION_PORT);
        }

        public void run() {
            try {
                // If any of these three steps throws IllegalArgumentException, the rest are
                // skipped and the address is recorded as 0; the address is logged either way.
                owner.address = RadioFactory.getRadioPolicyManager().getIEEEAddress();
                owner.monitor.registerHandler(daddy, (byte) 0);
                owner.monitor.start();
            } catch (IllegalArgumentException ex) {
                owner.address = 0;
            }
            owner.logger.log("Our radio address = " + 
                        IEEEAddress.toDottedHex(owner.address),
                        LogLevel.DEBUG);
        }

    }
}
