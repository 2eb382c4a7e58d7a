package com.sun.spotx.yggdrasil.routing;

import com.sun.spot.peripheral.NoRouteException;
import com.sun.spot.peripheral.radio.ILowPan;
import com.sun.spot.peripheral.radio.mhrp.interfaces.IMHEventListener;
import com.sun.spot.peripheral.radio.routing.RouteInfo;
import com.sun.spot.peripheral.radio.routing.RouteTable;
import com.sun.spot.peripheral.radio.routing.interfaces.IRoutingManager;
import com.sun.spot.peripheral.radio.routing.interfaces.RouteEventClient;
import com.sun.spotx.yggdrasil.nodeevent.Event;

/**
* Routing manager for the Yggdrasil framework.
*/
public class YggdrasilRouter implements IRoutingManager {
    
    public static final int GRADIENT_CHANNEL = 1;
    public static final int AODV_CHANNEL = 3;
    public static final int LQRP_CHANNEL = 4;
    
    long guid;
    
    /**
     * Starts false; only start() and resume() set it to true.
     */
    boolean running = false;
    
    /**
     * Four slots, so valid indexes are 0 to 3.
     */
    IRoutingManager routes[] = new IRoutingManager[4];
    
    ILowPan lowpan;
    
    RouteTable routetable = new RouteTable();
    
    /**
     * Stores the address and lowpan layer only; start() must still be called before isRunning()
     * reports true.
     */
    public void initialize(long guid, ILowPan lowpan)  {
        this.guid=guid;
        this.lowpan = lowpan;
    }
    
    /**
    * get the routing table entry for the given MAC.
    * @param nextHopMACAddr MAC address of the next node in the route
    * @return the entry held in the local route table
    */
    
    public RouteInfo getRouteInfo(long nextHopMACAddr) {
        // Reads this manager's own table directly, because getRoutingTable() throws.
        return routetable.getEntry(nextHopMACAddr);
    }
    
    /**
    * Route discovery is not performed by this manager.
    *
    * @return always false
    */
    
    public boolean findRoute(long destination, RouteEventClient client, Object uniqueKey) throws NoRouteException {
        // The client is not used, so callers get no route event from this call.
        return false;
    }
    
    /**
    * Not supported; always throws a RuntimeException.
    */
    
    public RouteTable getRoutingTable() {
        throw new RuntimeException("routing table not supported by this manager");
    }
    
    /**
    * @param source - address of node that tried to send the packet
    * @param destination - address of destination that the packet was intended for.
    * @return always true
    */
    
    public boolean invalidateRoute(long source, long destination) {
        // Reports success for every source and destination pair without changing the table.
        return true;
    }
    
    
    public void registerEventListener(IMHEventListener ml) {}
    public void deregisterEventListener(IMHEventListener ml) {}
    /**
     * Delegates to registerEventListener, so overriding that method covers both names.
     */
    public void addEventListener(IMHEventListener ml) { registerEventListener(ml); }
    /**
     * Delegates to deregisterEventListener, so overriding that method covers both names.
     */
    public void removeEventListener(IMHEventListener ml) { deregisterEventListener(ml); }
    
    
    
    /**
    * Marks the router as running.
    */
    public boolean start() { running=true; return running; }
    
    /**
    * Marks the router as stopped.
    */
    public boolean stop() { running=false; return running; }
    
    /**
    * Marks the router as not running.
    */
    public boolean pause() { running=false; return running; }
    
    /**
    * Marks the router as running again.
    */
    public boolean resume() { running=true; return running; }
    
    /**
    * queries the current state of operation.
    * @return 2 when running, otherwise 0
    */
    public int getStatus() { return running ? 2 : 0; }
    
    /**
     * Uses the flag that start and resume set and stop and pause clear, so a paused router reads
     * as stopped.
     */
    public boolean isRunning() { return running; }
    
    public String getServiceName() { return "YggdrasilRouter"; }
    
    /**
     * The name stays fixed and the argument is ignored.
     */
    public void setServiceName(String service) { }
    
    /**
     * Reports disabled whatever setEnabled was given, since setEnabled keeps no state.
     */
    public boolean getEnabled() { return false; }
    
    public void setEnabled(boolean flag) { }
    
    public void atNextCycle(ChannelHandler c) { }
    
    public void send(Event e) { }
    
}
