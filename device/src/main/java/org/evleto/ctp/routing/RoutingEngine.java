/*
 * Maintains this node's place in a collection tree. Neighbor beacons arriving in
 * processIncomingData fill a fixed-size table with each neighbor's parent and advertised ETX.
 * UpdateRouteTask scores each entry as link ETX plus advertised ETX and picks the parent, and
 * SendBeaconTask broadcasts this node's parent and path ETX. The route timer posts updates every
 * BEACON_INTERVAL. The beacon timer fires at a random point in each interval's second half and
 * again at its end, doubling the interval up to maxInterval. init must run before start; timer
 * callbacks post route and beacon work to taskQueue, and route and table writes hold the object's
 * lock.
 */
package org.evleto.ctp.routing;

import com.sun.spot.peripheral.radio.IProtocolManager;
import com.sun.spot.peripheral.radio.LowPanHeaderInfo;
import com.sun.spot.peripheral.radio.RadioFactory;
import com.sun.spot.util.Utils;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.evleto.ctp.forwarder.CtpCongestion;
import org.evleto.ctp.linkestimator.CompareBitListener;
import org.evleto.ctp.linkestimator.LinkEstimator;
import org.evleto.ctp.linkestimator.LinkEstimatorListener;
import org.evleto.radio.Send;
import org.evleto.utils.CollectionDebug;
import org.evleto.utils.StdControl;
import org.evleto.utils.TaskExecutor;

public class RoutingEngine implements StdControl, 
	LinkEstimatorListener, CtpInfo, RootControl, UnicastNameFreeRouting, IProtocolManager
	, CompareBitListener
{

	private static final boolean DEBUG = false;
	
	// Asks the neighbors to send beacons soon
	private static final int CTP_OPT_PULL = 0x80;
	// Used by the forward to signal to the source of a packet that it should wait to send more data (congestion control)
	private static final int CTP_OPT_ECN = 0x40;
	
	private static final int AM_TREE_ROUTING_CONTROL = 0xCE;
	/**
	 * Period in milliseconds of the route timer, and the base of the first beacon delay chosen in
	 * start.
	 */
	private static final int BEACON_INTERVAL = 8192;
	/**
	 * Marks "no parent". processIncomingData and shouldInsert ignore beacons whose parent field
	 * holds it, and routingTableFind never matches it.
	 */
	private static final int INVALID_ADDR = 0xFFFF;
	private static final int ETX_THRESHOLD = 50;
	private static final int PARENT_SWITCH_THRESHOLD = 15;  // A new parent must beat the current one by this margin
	
	/**
	 * Sentinel in UpdateRouteTask meaning no usable candidate, or a current parent that was not
	 * scored.
	 */
	private static final int MAX_METRIC = 0xFFFF;
	
	/**
	 * While true, setNeighborCongested ignores reports and isNeighborCongested answers false,
	 * though beacons still carry this node's own ECN bit.
	 */
	private boolean ECNOff = true;
	
	private boolean radioOn = false;
	private boolean running = false;
	private boolean sending = false;
	/**
	 * Set by evicted when the parent is lost; the next route update reads it to decide on noRoute
	 * and then clears it.
	 */
	private boolean justEvicted = false;
			
	/**
	 * This node's route: the parent address and the ETX that parent advertised, without the link
	 * cost to reach it, which getEtx adds.
	 */
	private RouteInfo routeInfo;

	private boolean state_is_root;
	private long my_ll_addr;

	/**
	 * Only the first routingTableActive slots are valid, and routingTableEvict keeps them
	 * contiguous.
	 */
	private RoutingTableEntry[] routingTable;
	
	private int routingTableActive;
	private int parentChanges;
	private int routeUpdateTimerCount;

	
	private long DEATH_TEST_INTERVAL;
	/**
	 * Beacon interval in milliseconds: doubled after each interval up to maxInterval, and reset to
	 * minInterval on demand.
	 */
	private long currentInterval;
	/**
	 * Offset of the beacon within the current interval; tHasPassed tells BeaconTimerTask whether
	 * its next firing is the beacon point or the interval's end.
	 */
	private long t;
	private boolean tHasPassed = false;
	
	private Send lowerSend;
	private LinkEstimator linkEst;
	private CtpCongestion ctpCongestion;
	
	private int minInterval;
	private int maxInterval;
	
	
	private Timer beaconTimer;
	private Timer routeTimer;
	private TaskExecutor taskQueue;
	private Random random;
	private UnicastNameFreeRoutingListener routing;

	
	/**
	 * Beacons are built in place in the sender's own payload buffer, starting at its offset.
	 */
	private byte[] beaconMsgBuffer;
	private int beaconMsgOffset;
	private int beaconMsgMaxLength;
	
	class RouteInfo {

		long parent;
		char etx; // 0 to 65535
		boolean haveHeard;
		boolean congested;
	}

	/**
	 * One neighbor and the route it last advertised: info.parent is that neighbor's parent and
	 * info.etx its advertised path ETX.
	 */
	class RoutingTableEntry {

		long neighbor;

		RouteInfo info;
	}
	


	// Picks a random beacon time in the second half of the current interval
	private void chooseAdvertiseTime() {
		 t = currentInterval;

		 t /= 2;
		 // nextInt can be negative, so it is masked to an unsigned 32-bit value before the modulo;
		 // with an interval of 8192, t lands in 4096..8191. The interval must be at least 2, since
		 // t/2 is the divisor.
		 t += (((long)random.nextInt()) & 0xFFFFFFFFL) % t;
		 t = t & 0xFFFFFFFFL;

		 tHasPassed = false;
		 
		 // A cancelled java.util.Timer cannot schedule again, so a fresh one replaces it;
		 // cancelling also drops any pending beacon firing.
		 beaconTimer.cancel();
		 beaconTimer = new Timer();
		 beaconTimer.schedule(new BeaconTimerTask(this), t);
	}

	private void resetInterval() {
		currentInterval = minInterval;
		chooseAdvertiseTime();
	}

	private void decayInterval() {

		currentInterval *= 2;
		
		if (currentInterval > maxInterval) {
			currentInterval = maxInterval;
		}
		chooseAdvertiseTime();
	  }
	
	// Waits out the rest of the current interval
	private void remainingInterval() {
		long remaining = currentInterval;
	    // Example: an interval of 8192 with t at 5000 schedules the interval's end 3192 ms later.
	    remaining -= t;
	    
	    tHasPassed = true;
	    
		 beaconTimer.cancel();
		 beaconTimer = new Timer();
		 beaconTimer.schedule(new BeaconTimerTask(this), remaining);
	}
	
    public void init(Send send, LinkEstimator est, int num_neighbors, 
    		int min_interval, int max_interval,
    		CtpCongestion congestion, UnicastNameFreeRoutingListener r) {

		this.lowerSend = send;
		this.linkEst = est;
		this.minInterval = min_interval;
		this.maxInterval = max_interval;
		this.ctpCongestion = congestion;
		this.routing = r;
		
		this.DEATH_TEST_INTERVAL = maxInterval * 4/8; 
		
		currentInterval = minInterval;
		routeUpdateTimerCount = 0;

		radioOn = false;
		running = false;

		parentChanges = 0;
		state_is_root = false;

		routeInfo = new RouteInfo();
		routeInfo.parent = INVALID_ADDR;
		routeInfo.etx = 0;
		routeInfo.haveHeard = false;
		routeInfo.congested = false;

		routingTable = new RoutingTableEntry[num_neighbors];
		for (int i=0;i<routingTable.length;i++) {
			routingTable[i] = new RoutingTableEntry();
			routingTable[i].info = new RouteInfo();
		}
		routingTableActive = 0;

		beaconTimer = new Timer();
		routeTimer = new Timer();
		
		random = new Random(System.currentTimeMillis());
		taskQueue = new TaskExecutor();
		
		// The node's 64-bit IEEE address; parents are held as longs and written as 8 bytes in the
		// beacon header.
		my_ll_addr = RadioFactory.getRadioPolicyManager().getIEEEAddress();
		
		updateRouteTask = new UpdateRouteTask();
		sendBeaconTask = new SendBeaconTask();
		
		// send must already be set up, because the beacon buffer, offset and maximum length are
		// taken from it here.
		beaconMsgBuffer = lowerSend.getPayload();
		beaconMsgOffset = lowerSend.getOffset();
		beaconMsgMaxLength = lowerSend.getMaxLength();
	}

	public boolean start() {
        if(!running) {
            running = true;
            resetInterval();
            
			// Only on the first start: route updates are posted every BEACON_INTERVAL, beginning
			// at once.
			routeTimer.scheduleAtFixedRate(new RouteTimerTask(this), 0L,BEACON_INTERVAL);
        }
        radioOn = true;
        if (running) {
        	// Replaces the schedule that resetInterval just made. nextInt(0xFFFF) % 8192 + 4096
        	// puts the first beacon 4096..12287 ms away, and with tHasPassed just cleared that
        	// firing sends a beacon.
        	long nextInt = (long) (random.nextInt(0xFFFF) % (BEACON_INTERVAL));
            nextInt += BEACON_INTERVAL/2;
            
   		 	beaconTimer.cancel();
   		 	beaconTimer = new Timer();
			beaconTimer.schedule(new BeaconTimerTask(this), nextInt);
        }
        
        return true;
	}
    
    /**
     * Only clears the flags; the timers keep firing, but their tasks post nothing while running or
     * radioOn is false.
     */
    public boolean stop() {
    	running = false;
        radioOn = false;
        
        return true;
	}

    boolean passLinkEtxThreshold(int etx) {
    	return true;
    }
    
    // Converts a link quality into a link ETX
    int evaluateEtx(int quality) {
    	// Example: quality 5 gives a link ETX of 15, so a neighbor advertising 20 costs 35 along
    	// this path.
    	return (quality + 10);
    }

    
    /**
     * Chooses the parent. A root keeps itself as parent; other nodes compare the cheapest
     * uncongested candidate with the current parent.
     */
    class UpdateRouteTask implements Runnable {

    	public void run() {
        	if (state_is_root) {
        		return;
        	}
        	
        	RoutingTableEntry best = null;
        	
        	int minEtx = MAX_METRIC;
        	int currentEtx = MAX_METRIC;
        
        	for (int i = 0; i < routingTableActive; i++) {
        		RoutingTableEntry entry = routingTable[i];
        		// Skips neighbors that have no route, and neighbors that route through this node,
        		// which would form a loop.
        		if (entry.info.parent == INVALID_ADDR || entry.info.parent == my_ll_addr) {
        			continue;
        		}
        		int linkEtx = evaluateEtx(linkEst.getLinkQuality(entry.neighbor));
        		
        		int pathEtx = linkEtx + entry.info.etx;
        		// The current parent is never a candidate; instead its latest advertised ETX and
        		// congestion flag are copied into routeInfo.
        		if (entry.neighbor == routeInfo.parent) {
        			currentEtx = pathEtx;
        			
        			synchronized(RoutingEngine.this) {
        				routeInfo.etx = entry.info.etx;
        				routeInfo.congested = entry.info.congested;
        			}
        		}
        		else if (!entry.info.congested && passLinkEtxThreshold(linkEtx) && pathEtx < minEtx) {
        			minEtx = pathEtx;
        			best = entry;
        		}
        	}
        	
        	// Switch if a candidate exists and one of three holds: the current parent went
        	// unscored (none, absent or without a route); it is congested and the candidate is
        	// within 10 of its ETX; or the candidate wins by more than PARENT_SWITCH_THRESHOLD.
        	// Example: current 40 vs candidate 30 tests 45 < 40, so no switch; candidate 20 gives
        	// 35 < 40, so switch.
        	if (minEtx != MAX_METRIC && (currentEtx == MAX_METRIC ||
        			(routeInfo.congested && minEtx < routeInfo.etx  + 10)
        			|| minEtx + PARENT_SWITCH_THRESHOLD < currentEtx)) {
        		parentChanges++;
        	   		 
				CollectionDebug.logEventRoute("NET_C_TREE_NEW_PARENT",
						best.neighbor, 0,
						best.info.etx);
        		
        		// The link estimator's pin moves from the old parent to the new one before
        		// routeInfo changes.
        		linkEst.unpinNeighbor(routeInfo.parent);
    			linkEst.pinNeighbor(best.neighbor);
    			linkEst.clearDLQ(best.neighbor);
    			   			
    			
    			synchronized(RoutingEngine.this) {
    				routeInfo.parent = best.neighbor;
    				routeInfo.etx = best.info.etx;
    				routeInfo.congested = best.info.congested;
    			}
            }
        
        	// noRoute follows only an eviction that left no parent. routeFound needs no scored
        	// parent, a candidate and no eviction, so a replacement found right after an eviction
        	// raises neither.
        	if (justEvicted && routeInfo.parent == INVALID_ADDR) {	
        		routing.noRoute();
        	} else if (!justEvicted &&
        			currentEtx == MAX_METRIC &&
        					minEtx != MAX_METRIC) {
        		routing.routeFound();
        	}

        	justEvicted = false;
        }
    }

    private UpdateRouteTask updateRouteTask;
    private SendBeaconTask sendBeaconTask;

    /**
     * Fills the shared beacon buffer and broadcasts it; the beacon timer posts it right after a
     * route update, so the header shows the latest parent.
     */
    private class  SendBeaconTask implements Runnable
    {
      public void run()
      {

        if (sending)
        	return;

        // The buffer is reused, so options are zeroed before ECN is set for local congestion.
        CtpRoutingHeader.setCtpOptions(0, beaconMsgBuffer, beaconMsgOffset);
        if (ctpCongestion.isCongested())
        	CtpRoutingHeader.setCtpOptions(CTP_OPT_ECN, beaconMsgBuffer, beaconMsgOffset);

        // When parentless this writes INVALID_ADDR, which makes processIncomingData on receivers
        // skip the routing update.
        CtpRoutingHeader.setParent(routeInfo.parent, beaconMsgBuffer, beaconMsgOffset);
        
        // A root advertises ETX 0, which processIncomingData treats as the root's beacon.
        if (state_is_root) {
        	CtpRoutingHeader.setEtx(routeInfo.etx, beaconMsgBuffer, beaconMsgOffset);
        	
        } else if (routeInfo.parent == INVALID_ADDR) {
        	// Without a parent the ECN bit is also set, so a receiver with ECN on marks this node
        	// congested and UpdateRouteTask there will not choose it.
        	CtpRoutingHeader.setEtx(routeInfo.etx, beaconMsgBuffer, beaconMsgOffset);
        	int options = CtpRoutingHeader.getCtpOptions(beaconMsgBuffer, beaconMsgOffset);
        	CtpRoutingHeader.setCtpOptions(options | CTP_OPT_ECN, beaconMsgBuffer, beaconMsgOffset);
        }
        else {
        	// Advertises the full path cost, the parent's ETX plus the link ETX, e.g. 20 + (5 +
        	// 10) = 35; the char cast keeps the low 16 bits.
        	CtpRoutingHeader.setEtx((char) (routeInfo.etx + evaluateEtx(linkEst.getLinkQuality(routeInfo.parent))), beaconMsgBuffer, beaconMsgOffset);
        }

        CollectionDebug.logEventRoute("NET_C_TREE_SENT_BEACON", CtpRoutingHeader.getParent(beaconMsgBuffer, beaconMsgOffset), 0, 
        		CtpRoutingHeader.getEtx(beaconMsgBuffer, beaconMsgOffset));

        // Send failures are dropped; a later beacon firing builds and sends a new one.
        try {
        	// 0xFFFF is the broadcast address
        	lowerSend.send(0xFFFFL, beaconMsgBuffer, beaconMsgOffset, CtpRoutingHeader.LENGTH);
        	
        } catch (Exception e) {
        }
      }
    }
	
    /**
     * Beacon layout: byte 0 holds options, bytes 1..8 the parent as a big-endian long, bytes 9..10
     * the ETX big-endian, 11 bytes in all.
     */
    static class CtpRoutingHeader {

    	static final int CTP_OPTIONS_OFFSET = 0;
    	static final int PARENT_OFFSET = 1;
    	static final int ETX_OFFSET = 9;
    	
    	static final int LENGTH = 11;
	    
	    static void setCtpOptions(int value, byte[] payload, int offset) {
	    	payload[offset + CTP_OPTIONS_OFFSET] = (byte) (0x00FF & value);
		}

		static int getCtpOptions(byte[] payload, int offset) {
			// The byte is sign-extended, so 0x80 reads as -128; callers only test bits with masks,
			// which still works.
			return payload[offset + CTP_OPTIONS_OFFSET];
		}

		static void setParent(long value, byte[] payload, int offset) {
			Utils.writeBigEndLong(payload, offset + PARENT_OFFSET, value);
		}

		static long getParent(byte[] payload, int offset) {
			return Utils.readBigEndLong(payload, offset + PARENT_OFFSET);
		}

		static void setEtx(char value, byte[] payload, int offset) {
			// Example: 0x0123 is stored as 0x01 then 0x23.
			payload[offset + ETX_OFFSET] = (byte) ((value & 0xFF00) >> 8);
			payload[offset + ETX_OFFSET + 1] = (byte) (value & 0xFF);
		}

		static char getEtx(byte[] payload, int offset) {
			// Each byte is masked to 0..255 before shifting, so sign extension cannot corrupt the
			// value.
			int hi = 0x00FF & payload[offset + ETX_OFFSET];
			int lo = 0x00FF & payload[offset + ETX_OFFSET + 1];
			return (char) ((hi << 8) | lo);
		}
    }
	    

	/**
	 * Runs on the Timer thread and only posts the route update, so the routing work runs on
	 * taskQueue.
	 */
	static class RouteTimerTask extends TimerTask {

		private final RoutingEngine engine;

		RouteTimerTask(RoutingEngine engine) {
			this.engine = engine;
		}

		public void run() {

			if (engine.radioOn && engine.running) {
				engine.taskQueue.post(engine.updateRouteTask);
			}
		}
	}

	/**
	 * Alternates two phases. At offset t it posts a route update and then a beacon, and waits out
	 * the interval; at the interval's end it doubles the interval and picks a new t.
	 */
	static class BeaconTimerTask extends TimerTask {
		private final RoutingEngine engine;

		BeaconTimerTask(RoutingEngine engine) {
			this.engine = engine;
		}

		public void run() {
			if (engine.radioOn && engine.running) {
				if (!engine.tHasPassed) { 
					engine.taskQueue.post(engine.updateRouteTask);
					engine.taskQueue.post(engine.sendBeaconTask);
					engine.remainingInterval();
				}
				else {
					engine.decayInterval();
				}
			}	
		}
	}
	
    /**
     * Handles a neighbor's beacon. A valid parent updates the sender's table entry; ETX 0 marks
     * the root, which is first inserted and pinned in the link estimator.
     */
    public void processIncomingData(byte[] packet, LowPanHeaderInfo lowPanHeaderInfo) {
    	long from = lowPanHeaderInfo.sourceAddress;

		int options = CtpRoutingHeader.getCtpOptions(packet, beaconMsgOffset);
		boolean congested = (options & CTP_OPT_ECN) == CTP_OPT_ECN;
		
    	long parent = CtpRoutingHeader.getParent(packet, beaconMsgOffset);
    	long etx = CtpRoutingHeader.getEtx(packet, beaconMsgOffset);
    	
    	if(parent != INVALID_ADDR) {
    		if(etx == 0) {
    			linkEst.insertNeighbor(from); 	
    			linkEst.pinNeighbor(from);
    		}
    		routingTableUpdateEntry(from, parent, (int) etx);
    		setNeighborCongested(from, congested);
    	}
    	
    	// A pull request resets to the shortest interval, so this node beacons soon.
    	if((options & CTP_OPT_PULL) == CTP_OPT_PULL) {
    		resetInterval();
    	}
    }
    
	/**
	 * Link estimator callback for a dropped neighbor. Losing the parent clears the route and posts
	 * an update that reports noRoute unless it finds a replacement.
	 */
	public void evicted(long neighbor) {
		routingTableEvict(neighbor);
		if (routeInfo.parent == neighbor) {
			routeInfo.parent = INVALID_ADDR;
			routeInfo.etx = 0;
			routeInfo.haveHeard = false;
			routeInfo.congested = false;

			justEvicted = true;
			taskQueue.post(updateRouteTask);
		}
	    }

    public long nextHop() {
		return routeInfo.parent;
	    }

    public boolean hasRoute() {
		return routeInfo.parent != INVALID_ADDR;
	    }
    
    public long getParent() {
		return routeInfo.parent == INVALID_ADDR ? -1 : routeInfo.parent;
	    }

    /**
     * Returns -1 without a parent and 0 for the root, whose parent is itself; otherwise the
     * parent's ETX plus the link ETX.
     */
    public int getEtx() {
		if (routeInfo.parent == INVALID_ADDR) {
			return -1;
		}
		else if (state_is_root) {
			return 0;
		}
		return routeInfo.etx + evaluateEtx(linkEst.getLinkQuality(routeInfo.parent));
    }

	public void recomputeRoutes() {
		taskQueue.post(updateRouteTask);
	    }

    public void triggerRouteUpdate() {
    	resetInterval();
	    }

    public void triggerImmediateRouteUpdate() {
    	resetInterval();
	}

	/**
	 * The lookup returns routingTableActive for an unknown n, hence the bound check. An update is
	 * posted when a neighbor clears congestion while this route is congested, or when the parent
	 * becomes congested.
	 */
	public void setNeighborCongested(long n, boolean congested) {
		if(ECNOff) {
			return;
		}
		int idx = routingTableFind(n);
		if(idx < routingTableActive) {
			routingTable[idx].info.congested = congested;
		}
		
		if(routeInfo.congested && !congested) {
			taskQueue.post(updateRouteTask);
		} else if(routeInfo.parent == n && congested) {
			taskQueue.post(updateRouteTask);
		}
	    }

    public boolean isNeighborCongested(long n) {
		if(ECNOff) {
			return false;
		}
		int idx = routingTableFind(n);
	    if(idx < routingTableActive) {
	      return routingTable[idx].info.congested;
	    }
	    return false;
	    }
    
	public int numNeighbors() {
		return routingTableActive;
	    }

    /**
     * Valid indices are 0..numNeighbors()-1; others return a sentinel instead of throwing.
     */
    public int getNeighborLinkQuality(int n) {
    	return n < routingTableActive ? linkEst.getLinkQuality(routingTable[n].neighbor) : MAX_METRIC;
	    }

    public int getNeighborRouteQuality(int n) {
	    return n < routingTableActive ? linkEst.getLinkQuality(routingTable[n].neighbor)+ 
	    		routingTable[n].info.etx : 0xFFFFF;
	    }

    public long getNeighborAddr(int n) {
		return n < routingTableActive ? routingTable[n].neighbor : INVALID_ADDR;
	    }

	public void setRoot(boolean root) {
        if (root) {
            // Computed before parent is overwritten, so a node that had no parent reports
            // routeFound on becoming root.
            boolean route_found = (routeInfo.parent == INVALID_ADDR);
            
            synchronized(this) {
	            state_is_root = true;
	            // A root is its own parent, so hasRoute holds and UpdateRouteTask returns at once.
	            routeInfo.parent = my_ll_addr;
	            routeInfo.etx = 0;
	          }
            if (route_found) {
            	routing.routeFound();
            }

			CollectionDebug.logEventRoute("NET_C_TREE_NEW_PARENT",
					routeInfo.parent, 0, routeInfo.etx);
        } else {
        	// With the route cleared, the update posted below searches the table for a parent.
        	synchronized(this) {
	            state_is_root = false;
	            routeInfo.parent = INVALID_ADDR;
	            routeInfo.etx = 0;
	            routeInfo.haveHeard = false;
	            routeInfo.congested = false;	    		
        	}
        }
        
		taskQueue.post(updateRouteTask);
	}

    public boolean isRoot() {
		return state_is_root;
	}

	/**
	 * Tells the link estimator whether this packet's sender deserves a slot. Never for a
	 * parentless beacon, always for the root's (ETX 0), otherwise if its advertised ETX beats any
	 * non-parent entry's; link cost is not compared. Example: 30 against non-parent entries 40 and
	 * 25 gives true.
	 */
	public boolean shouldInsert(byte[] payload, LowPanHeaderInfo lowPanHeaderInfo, boolean linkMargin) {

		boolean found = false;
		int i;

		if (CtpRoutingHeader.getParent(payload, beaconMsgOffset) == INVALID_ADDR) {
			return false;
		}

		int pathEtx = CtpRoutingHeader.getEtx(payload, beaconMsgOffset); 
		
		if (pathEtx == 0) {
			return true;
		}

		// Attempt to find an improved neighbor than what's in the table
		for (i = 0; i < routingTableActive; i++) {
		   	RoutingTableEntry entry = routingTable[i]; // the neighbor's entry
				
			// Never evict our parent!
			if (entry.neighbor == routeInfo.parent) {
				continue;
			}
			int neighEtx = entry.info.etx;
			
			found |= (pathEtx < neighEtx);
		}

		return found;
	}

	/**
	 * Returns the entry's index, or routingTableActive when absent (always for INVALID_ADDR); a
	 * full table therefore reports absence as routingTable.length.
	 */
	int routingTableFind(long neighbor) {
		int idx;

		if (neighbor == INVALID_ADDR) {
			return routingTableActive;
		}

		/*
		 * Linear search for the neighbor
		 */
		for (idx = 0; idx < routingTableActive
				&& routingTable[idx].neighbor != neighbor; idx++) {

		}

		return idx;
	}

	
	/**
	 * Records a beacon's route. A full table refuses unknown senders with false; new senders are
	 * appended, and known ones keep their congested flag.
	 */
	boolean routingTableUpdateEntry(long from, long parent, int etx) {
		int linkEtx = evaluateEtx(linkEst.getLinkQuality(from)); 
		
		int idx = routingTableFind(from);

		if (idx == routingTable.length) {
			return false; 
		    }

		if (idx == routingTableActive) { 
			  // this is a new entry
		    if (passLinkEtxThreshold(linkEtx)) { 
		    	synchronized(this) {
					routingTable[idx].neighbor = from;
					routingTable[idx].info.parent = parent;
					routingTable[idx].info.etx = (char) etx;
					routingTable[idx].info.haveHeard = true;
					routingTable[idx].info.congested = false;
			
					routingTableActive++;
		    	}
		     }
		    
		  } else { 
			  // Known neighbor
		    	synchronized(this) {
			  routingTable[idx].neighbor = from;
		      routingTable[idx].info.parent = parent;
		      routingTable[idx].info.etx = (char) etx;
		      routingTable[idx].info.haveHeard = true;
		    	}
		  }
		
		return true;
	}
		
	/**
	 * Shifts later entries down so valid ones stay contiguous. Example: with 3 active, evicting
	 * index 0 moves entries 1 and 2 to 0 and 1.
	 */
	boolean routingTableEvict(long neighbor) {
		int idx;

		idx = routingTableFind(neighbor);
		if (idx == routingTableActive) {
			return false;
		    }

		/* Copy subsequent entries down one */
		RoutingTableEntry evictedEntry = routingTable[idx];
		routingTableActive--;
		for (int i = idx; i < routingTableActive; i++) {
		      routingTable[i] = routingTable[i + 1];
		    }
		// Reuse the evicted entry as the free slot so no two slots share one object
		routingTable[routingTableActive] = evictedEntry;

		return true;
	    }

}
