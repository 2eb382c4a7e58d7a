/*
 * Implements collection-tree forwarding. Local clients hand in payloads under a client id, and the
 * engine stamps the network header and queues them. Packets heard from neighbours are dropped if
 * recently sent or already queued; otherwise a root delivers them to receive listeners and other
 * nodes hand them to intercept listeners and queue them for forwarding. A single SendTask, posted
 * through taskQueue, sends the head of the queue to the routing layer's next hop and reports each
 * outcome to the link estimator and send listeners. init must run before start, send or incoming
 * data.
 */
package org.evleto.ctp.forwarder;

import com.sun.spot.peripheral.ChannelBusyException;
import com.sun.spot.peripheral.NoAckException;
import com.sun.spot.peripheral.radio.IProtocolManager;
import com.sun.spot.peripheral.radio.LowPanHeaderInfo;
import com.sun.spot.peripheral.radio.RadioFactory;
import com.sun.spot.util.Utils;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.evleto.ctp.linkestimator.LinkEstimator;
import org.evleto.ctp.routing.CtpInfo;
import org.evleto.ctp.routing.RootControl;
import org.evleto.ctp.routing.UnicastNameFreeRouting;
import org.evleto.ctp.routing.UnicastNameFreeRoutingListener;
import org.evleto.radio.Send;
import org.evleto.utils.ArrayQueue;
import org.evleto.utils.CollectionDebug;
import org.evleto.utils.LruCtpMsgCache;
import org.evleto.utils.Pool;
import org.evleto.utils.TaskExecutor;

public class ForwarderEngine implements
		 IProtocolManager,
		 CtpCongestion, 
		 UnicastNameFreeRoutingListener
{
	private static final boolean DEBUG = true;
	private static final int CTP_OPT_PULL = 0x80;
	/**
	 * Option bit that marks outgoing packets while this node counts as congested.
	 */
	private static final int CTP_OPT_ECN = 0x40;
	/**
	 * Each packet gets this many unacknowledged attempts toward one parent, and a new parent
	 * resets the count.
	 */
	private static final int MAX_RETRIES = 30;

	// Client ids 0..10, the range that ctp:// accepts
	private static final int CLIENT_COUNT = 11;
	/**
	 * Sizes the sent-packet cache and scales the loop backoff: LOOPY_OFFSET is 4 * 16 = 64 ms.
	 */
	private static final int FORWARD_PACKET_TIME = 4;
	
	/**
	 * Each retransmit or congestion delay is (random & WINDOW) + OFFSET ms, so a channel-busy
	 * failure waits 512..1023 ms, while a no-ack, a success or a congested parent waits 16..31 ms.
	 */
	private static final int SENDDONE_FAIL_OFFSET = 512;
	private static final int SENDDONE_NOACK_OFFSET = 16;
	private static final int SENDDONE_OK_OFFSET = 16;
	private static final int LOOPY_OFFSET = FORWARD_PACKET_TIME * 16;

	/**
	 * Every window is an all-ones bit mask, so masking a random value gives an even spread from 0
	 * up to the window.
	 */
	private static final int SENDDONE_FAIL_WINDOW = 511;
	private static final int LOOPY_WINDOW = LOOPY_OFFSET - 1;
	private static final int SENDDONE_NOACK_WINDOW = 15;
	private static final int SENDDONE_OK_WINDOW = 15;
	private static final int CONGESTED_WAIT_OFFSET = 16;
	private static final int CONGESTED_WAIT_WINDOW = 15;
	
	/**
	 * clientCongested is set from outside through setClientCongested, and parentCongested tracks
	 * whether the current next hop reported congestion, so begin and end are logged only once
	 * each.
	 */
	private boolean 		clientCongested = false;
	private boolean 		parentCongested = false;
	private int 			congestionThreshold;
	private boolean 		running = false;
	private boolean 		radioOn = false;
	private boolean 		ackPending = false;
	/**
	 * True from the moment a radio send starts until a RetxmitTimerTask runs, and while it is set
	 * SendTask refuses to start another send.
	 */
	private boolean 		sending = false;

	private long 			lastParent;
	private int 			seqno;

	/**
	 * Holds one reusable entry per client; a slot is null while that client's packet sits in
	 * sendQueue, so each client has at most one packet in flight.
	 */
	private FEQueueEntry[] 	clientPtrs;
	private ArrayQueue 		sendQueue;
	private LruCtpMsgCache 	sentCache;
	private Timer 			retxmitTimer;
	private Timer 			congestionTimer;
	private Random		 	random;
	private TaskExecutor 	taskQueue;

	private Send	 					send;
	private LinkEstimator	 			linkEstimator;
	private UnicastNameFreeRouting		unicastNameFreeRouting;
	private RootControl					rootControl;
	private CtpInfo 					ctpInfo; 
	private SendListener[] 		sendListeners;
	private ReceiveListener[] 	rcvListeners;
	private InterceptListener[] interceptListeners;
	private SendTask		 			sendTask;

	private long 				ll_addr;
	private int					offset;
	/**
	 * Supplies entries for forwarded packets only; client packets always use their clientPtrs
	 * slot.
	 */
	private Pool qEntryPool;

	public void init(Send send, 
			LinkEstimator linkEstimator,
			UnicastNameFreeRouting unicastNameFreeRouting,
			RootControl rootControl,
			CtpInfo ctpInfo)
	{
		this.send = send;
		this.linkEstimator = linkEstimator;
		this.unicastNameFreeRouting = unicastNameFreeRouting;
		this.rootControl = rootControl;
		this.ctpInfo = ctpInfo;
		this.clientPtrs = new FEQueueEntry[CLIENT_COUNT];
		this.sendListeners = new SendListener[CLIENT_COUNT];
		this.interceptListeners = new InterceptListener[CLIENT_COUNT];
		this.rcvListeners = new ReceiveListener[CLIENT_COUNT];

		this.random = new Random(System.currentTimeMillis());
		this.sendQueue = new ArrayQueue(CLIENT_COUNT + 12);
		this.sentCache = new LruCtpMsgCache(FORWARD_PACKET_TIME);
		this.qEntryPool = new Pool(CLIENT_COUNT + 2, FEQueueEntry.class);

		this.retxmitTimer = new Timer();
		this.congestionTimer = new Timer();
		this.taskQueue = new TaskExecutor();

		for (int i = 0; i < CLIENT_COUNT; i++)
		{
			this.clientPtrs[i] = new FEQueueEntry();
		}
		// Congested once the send queue is more than half full.
		this.congestionThreshold = this.sendQueue.maxSize() >> 1;
		// Starting lastParent at our own address means the first real next hop counts as a parent
		// change.
		this.lastParent = this.ll_addr = RadioFactory.getRadioPolicyManager()
				.getIEEEAddress();
		this.offset = send.getOffset();
		this.seqno = 0;
		this.sendTask = new SendTask();
	}

	public ForwarderEngine()
	{
	}

	public void start()
	{
		this.running = true;
		this.radioOn = true;
		if (!this.sendQueue.empty())
		{
			taskQueue.post(this.sendTask);
		}
	}

	public void stop()
	{
		this.running = false;
		this.radioOn = false;
	}

	public void routeFound()
	{
		taskQueue.post(this.sendTask);
	}

	public void noRoute()
	{
	}

	public boolean send(int clientId, byte[] payload, int len)
	{
		if(DEBUG)System.out.println("[Forwarder] send: sending packet from client " + clientId + ": " + Utils.stringify(payload)+", len "+len);
		
		if (running == false)
		{
			return false;
		}
		
		CtpNetworkHeader.setOrigin(payload, this.offset, this.ll_addr);
		CtpNetworkHeader.setOriginSeqNo(payload, this.offset, this.seqno++);
		CtpNetworkHeader.setType(payload, this.offset, clientId);
		CtpNetworkHeader.setThl(payload, this.offset, 0);

		// A null slot means this client's previous packet has not finished yet.
		if (this.clientPtrs[clientId] == null)
		{
			if(DEBUG)System.out.println("[Forwarder] send: send failed as client is busy.");
			return false;
		}

		FEQueueEntry qe = this.clientPtrs[clientId];
		qe.payload = payload;
		qe.client = clientId;
		qe.retries = MAX_RETRIES;

		if(DEBUG)System.out.println("[Forwarder] send: queue entry for " + clientId + " is "+sendQueue.size()+" deep.");
		// The payload array is queued by reference, so the caller must not reuse it until sendDone
		// reports back.
		if (this.sendQueue.enqueue(qe))
		{
			if (this.radioOn)
			{
				// When the radio is off, start() posts the task later if the queue is not empty.
				this.taskQueue.post(this.sendTask);
			}
			// The slot is cleared only after a successful enqueue, so a rejected send leaves the
			// client free to retry.
			this.clientPtrs[clientId] = null;
			return true;
		}
		if(DEBUG)System.out.println("[Forwarder] send: send failed as packet could not be enqueued.");
		CollectionDebug.logEvent("NET_C_FE_SEND_QUEUE_FULL");
		return false;
	}

	private void forward(byte[] payload)
	{
		// Running out of pool entries drops the packet, with only a log event recorded.
		if(this.qEntryPool.empty()){
			if(DEBUG)System.out.println("[Route] forward cannot forward, queue entry pool empty.");
			CollectionDebug.logEvent("NET_C_FE_QENTRY_POOL_EMPTY");
		}else{
			FEQueueEntry qe = (FEQueueEntry) this.qEntryPool.get();
			if(qe == null){
				CollectionDebug.logEvent("NET_C_FE_GET_MSGPOOL_ERR");
				return;
			}
			qe.payload = payload;
			// 0xFF is at or above CLIENT_COUNT, and the send path uses that to treat the entry as
			// forwarded traffic rather than a client's own packet.
			qe.client = 0xFF;
			qe.retries = MAX_RETRIES;
	
			if (this.sendQueue.enqueue(qe))
			{
				if(DEBUG)System.out.println("[Forwarder],[Route] forward forwarding packet " + Utils.stringify(payload) + " with queue size " + sendQueue.size());
				int gradient;
				// A sender advertising a cost no higher than ours points to a possible routing
				// loop, so routes are refreshed at once and sending backs off for 64..127 ms. A
				// value of -1 is taken as no known cost of our own.
				if ((gradient = this.ctpInfo.getEtx()) != -1
						&& CtpNetworkHeader.getEtx(qe.payload, this.offset) <= gradient)
				{
					this.ctpInfo.triggerImmediateRouteUpdate();
					startRetxmitTimer(LOOPY_WINDOW, LOOPY_OFFSET);
					CollectionDebug.logEventMsg("NET_C_FE_FWD_MSG", CtpNetworkHeader.getOriginSeqNo(qe.payload, this.offset), 
							CtpNetworkHeader.getOrigin(qe.payload, this.offset), this.ll_addr);
				}
				this.taskQueue.post(this.sendTask);
			}else{
				// An entry that could not be queued goes back to the pool so it is not lost.
				if(!this.qEntryPool.put(qe))
				{
					CollectionDebug.logEvent("NET_C_FE_PUT_QEPOOL_ERR");
				}
			}
		}
	}

	public byte[] getPayload()
	{
		return this.send.getPayload();
	}

	public int getOffset()
	{
		// Clients write their data after the CTP header, whatever offset the underlying sender
		// uses.
		return CtpNetworkHeader.LENGTH;
	}

	public int getMaxLength()
	{
		return this.send.getMaxLength() - CtpNetworkHeader.LENGTH;
	}

	public boolean isCongested()
	{
		boolean congested = this.sendQueue.size() > this.congestionThreshold;
		return congested || this.clientCongested;
	}

	public void setClientCongested(boolean congested)
	{
		// Only changes in the combined state trigger updates: client congestion beginning forces
		// an immediate route update, and an update is requested only once both queue and client
		// congestion have cleared.
		boolean wasCongested = isCongested();
		this.clientCongested = congested;
		if (wasCongested == false && congested == true)
		{
			this.ctpInfo.triggerImmediateRouteUpdate();
		}
		else if (wasCongested == true && isCongested() == false)
		{
			this.ctpInfo.triggerRouteUpdate();
		}
	}

	// fires after a random delay of (random & mask) + offset ms
	private void startCongestionTimer(long mask, long offset)
	{
		long r = this.random.nextInt(65535);
		r &= mask;
		r += offset;

		// java.util.Timer cannot be reused after cancel, so a new one is built, and any pending
		// wakeup is replaced by this one.
		this.congestionTimer.cancel();
		this.congestionTimer = new Timer();
		this.congestionTimer.schedule(new CongestionTimerTask(this), r);
		if(DEBUG)System.out.println("[Forwarder] congestion timer will fire in " + r+" ms");
	}

	// fires after a random delay of (random & mask) + offset ms
	private void startRetxmitTimer(long mask, long offset)
	{
		long r = this.random.nextInt(65535);
		r &= mask;
		r += offset;

		this.retxmitTimer.cancel();
		this.retxmitTimer = new Timer();
		this.retxmitTimer.schedule(new RetxmitTimerTask(this), r);
		if(DEBUG)System.out.println("[Forwarder] retxmitTimer timer will fire in " + r+" ms");
	}

	public void processIncomingData(byte[] payload, LowPanHeaderInfo headerInfo)
	{
		int collectid = CtpNetworkHeader.getType(payload, offset);
		// Types outside the client range have no listener slots and are dropped.
		if (collectid < 0 || collectid >= CLIENT_COUNT)
		{
			return;
		}
		int thl = CtpNetworkHeader.getThl(payload, offset);
		// The hop count is raised in place before the duplicate checks. A queued copy therefore
		// matches only if it arrived with the same hop count, and a copy coming back round a
		// longer path is not counted as a duplicate.
		thl++;
		CtpNetworkHeader.setThl(payload, offset, thl);
		CollectionDebug.logEventMsg("NET_C_FE_RCV_MSG", CtpNetworkHeader.getOriginSeqNo(payload, offset), 
				CtpNetworkHeader.getOrigin(payload, offset), thl);

		// We received a data packet 
		if (this.sentCache.lookup(payload) == true)
		{
			// we've sent this packet recently, don't forward it
			// the filtering happens in LruCtpMsgCache
			return;
		}
		else if (this.sendQueue.size() > 0)
		{
			// did we previously receive this packet but haven't forwarded it yet?
			int size = this.sendQueue.size();
			// Scans from the newest queued entry back to the head, matching origin, sequence
			// number, hop count and type.
			for (int i = size - 1; i >= 0; i--)
			{
				FEQueueEntry qe = (FEQueueEntry) this.sendQueue.element(i);
				if ((CtpNetworkHeader.getOrigin(payload, this.offset) == CtpNetworkHeader.getOrigin(qe.payload, this.offset)) &&
						(CtpNetworkHeader.getOriginSeqNo(payload, this.offset) == CtpNetworkHeader.getOriginSeqNo(qe.payload, this.offset)) &&
						(CtpNetworkHeader.getThl(payload, this.offset) == CtpNetworkHeader.getThl(qe.payload, this.offset)) &&
						(CtpNetworkHeader.getType(payload, this.offset) == CtpNetworkHeader.getType(qe.payload, this.offset)))
				{
					CollectionDebug.logEvent("NET_C_FE_DUPLICATE_QUEUE");
					return;
				}
			}
		}

		// A root is the collection point: it delivers to the receive listener and never forwards.
		if (this.rootControl.isRoot())
		{
			if (this.rcvListeners[collectid] != null)
			{
				this.rcvListeners[collectid].receive(payload, CtpNetworkHeader.LENGTH, payload.length);
			}
			return;
		}

		// With no intercept listener the packet is always forwarded; otherwise the listener
		// decides.
		if (this.interceptListeners[collectid] == null
				|| this.interceptListeners[collectid].forward(payload, CtpNetworkHeader.LENGTH, payload.length - CtpNetworkHeader.LENGTH))
		{
			if(DEBUG)System.out.println("[Forwarder] Forwarding packet from " + Long.toString(CtpNetworkHeader.getOrigin(payload, this.offset), 16) + ".");
			forward(payload);
		}
	}

	private class SendTask
	implements Runnable
	{
		private SendTask()
		{
		}

		/**
		 * Guards run in order: a send already pending, an empty queue, no route, a congested next
		 * hop, and a head already sent recently. Only the head of the queue is worked on, and it
		 * stays queued until it is acknowledged, gives up or is dropped as a duplicate.
		 */
		public void run()
		{
			if(DEBUG)System.out.println("[Forwarder] sendTask: Trying to send a packet. Queue size is " + sendQueue.size() + ".");
			if (sending)
			{
				if(DEBUG)System.out.println("[Forwarder] sendTask: busy, don't send");
				CollectionDebug.logEvent("NET_C_FE_SEND_BUSY");
				return;
			}

			if (sendQueue.empty())
			{
				if(DEBUG)System.out.println("[Forwarder] sendTask: queue empty, don't send");
				CollectionDebug.logEvent("NET_C_FE_SENDQUEUE_EMPTY");
				return;
			}

			if ((!rootControl.isRoot()) && (!unicastNameFreeRouting.hasRoute()))
			{
				if(DEBUG)System.out.println("[Forwarder] sendTask: no route, don't send, start retry timer");
				retxmitTimer.cancel();
				retxmitTimer = new Timer();
				// Without a route the task retries after a fixed 10 s rather than a random
				// backoff; routeFound also reposts it sooner.
				retxmitTimer.schedule(new RetxmitTimerTask(ForwarderEngine.this), 10000L);
				CollectionDebug.logEvent("NET_C_FE_NO_ROUTE");
				return;
			}

			FEQueueEntry qe = (FEQueueEntry) sendQueue.head();
			long dest = unicastNameFreeRouting.nextHop();

			// The head stays queued and the task tries again in 16..31 ms, without touching
			// retries.
			if (ctpInfo.isNeighborCongested(dest) == true)
			{
				if(parentCongested == false){
					parentCongested = true;
					CollectionDebug.logEvent("NET_C_FE_CONGESTION_BEGIN");
				}
				startCongestionTimer(CONGESTED_WAIT_WINDOW, CONGESTED_WAIT_OFFSET);
				if(DEBUG)System.out.println("[Forwarder] sendTask: sendTask deferring for congested parent");
				return;
			}
			else if(parentCongested == true){
				parentCongested = false;
				CollectionDebug.logEvent("NET_C_FE_CONGESTION_END");
			}
			
			// The head was already forwarded, so it is dropped, and the task is reposted straight
			// away to move on to the next entry.
			if (sentCache.lookup(qe.payload))
			{
				CollectionDebug.logEvent("NET_C_FE_DUPLICATE_CACHE_AT_SEND");
				sendQueue.dequeue();
				CollectionDebug.logEvent("NET_C_FE_PUT_MSGPOOL_ERR");
				if(!qEntryPool.put(qe))
				{
					CollectionDebug.logEvent("NET_C_FE_PUT_QEPOOL_ERR");
				}
				taskQueue.post(sendTask);
				return;
			}

			// Switching parents gives the packet a fresh MAX_RETRIES against the new next hop.
			if (dest != lastParent)
			{
				qe.retries = MAX_RETRIES;
				lastParent = dest;
			}

			if(DEBUG)System.out.println("[Forwarder] sending queue entry " + qe+"");


			// A root sends to itself by loopback without using the radio, so sending is never set
			// on this path.
			if (rootControl.isRoot())
			{
				if(DEBUG)System.out.println("[Forwarder] sendTask: I'm a root, so loopback and signal receive.");
				int collectionId = CtpNetworkHeader.getType(qe.payload, offset);
				
				if (collectionId >= 0 && collectionId < CLIENT_COUNT
						&& rcvListeners[collectionId] != null)
				{
					rcvListeners[collectionId].receive(qe.payload, CtpNetworkHeader.LENGTH, qe.payload.length);
				}
				if(DEBUG)System.out.println("[Forwarder] sendDone: our packet for client " + qe.client + " , remove from queue");
				CollectionDebug.logEventMsg("NET_C_FE_SENT_MSG", CtpNetworkHeader.getOriginSeqNo(qe.payload, offset), 
						CtpNetworkHeader.getOrigin(qe.payload, offset), dest);

				linkEstimator.txAck(dest);

				if (sendListeners[qe.client] != null)
				{
					sendListeners[qe.client].sendDone(qe.payload, true);
				}

				startRetxmitTimer(SENDDONE_OK_WINDOW, SENDDONE_OK_OFFSET);
				// dequeue returns the head entry, which goes back to the client's slot so the
				// client can send again.
				clientPtrs[qe.client] = 
						(FEQueueEntry) sendQueue.dequeue();
				return;
			}

			int gradient;
			// The packet carries this node's current cost, with 0 used when no cost is known yet.
			if ((gradient = ctpInfo.getEtx()) == -1)
			{
				gradient = 0;
			}
			CtpNetworkHeader.setEtx(qe.payload, offset, gradient);

			// The ECN bit is set or cleared on every attempt, so a retransmission shows the
			// current congestion state.
			if (isCongested())
			{
				CtpNetworkHeader.setOptions(qe.payload, offset, 
						CtpNetworkHeader.getOptions(qe.payload, offset) | CTP_OPT_ECN);
			}
			else
			{
				CtpNetworkHeader.setOptions(qe.payload, offset, 
						CtpNetworkHeader.getOptions(qe.payload, offset) & ~CTP_OPT_ECN);
			}

			// Every outcome below starts the retransmit timer, which clears sending again.
			sending = true;
			try
			{
				// A normal return is handled as an acknowledged delivery; the two exceptions below
				// are the failure outcomes.
				send.send(dest, qe.payload, 0, qe.payload.length);
				if(DEBUG)System.out.println("[Forwarder] sendTask: subsend succeeded with " + Utils.stringify(qe.payload)+".");
				if (qe.client < CLIENT_COUNT)
				{
					if(DEBUG)System.out.println("[Forwarder] sendTask: client packet");
				}
				else
				{
					if(DEBUG)System.out.println("[Forwarder] sendTask: forwarded packet");
				}
			}
			catch (NoAckException ex)
			{
				// A missed ack lowers the link estimate and forces a route recomputation, which
				// may change the next hop before the retry.
				linkEstimator.txNoAck(dest);
				ctpInfo.recomputeRoutes();

				qe.retries -= 1;
				// Starting at 30, the entry survives 29 missed acks and is given up on the 30th,
				// unless a parent change resets the count.
				if (qe.retries > 0) {
					if(DEBUG)System.out.println("[Forwarder] sendTask: not acked.");
					CollectionDebug.logEventMsg("NET_C_FE_SENDDONE_WAITACK", CtpNetworkHeader.getOriginSeqNo(qe.payload, offset), 
							CtpNetworkHeader.getOrigin(qe.payload, offset), dest);
					startRetxmitTimer(SENDDONE_NOACK_WINDOW, SENDDONE_NOACK_OFFSET);
					return;
				}
				// On giving up, a client entry returns to its slot with sendDone(false), while a
				// forwarded entry goes back to the pool.
				if(qe.client < CLIENT_COUNT){
					clientPtrs[qe.client] = qe;
					if (sendListeners[qe.client] != null)
					{
						sendListeners[qe.client].sendDone(qe.payload, false);
					}
					CollectionDebug.logEventMsg("NET_C_FE_SENDDONE_FAIL_ACK_SEND", CtpNetworkHeader.getOriginSeqNo(qe.payload, offset), 
							CtpNetworkHeader.getOrigin(qe.payload, offset), dest);
				}else{
					if(!qEntryPool.put(qe))
					{
						CollectionDebug.logEvent("NET_C_FE_PUT_QEPOOL_ERR");
					}
					CollectionDebug.logEventMsg("NET_C_FE_SENDDONE_FAIL_ACK_FWD", CtpNetworkHeader.getOriginSeqNo(qe.payload, offset), 
							CtpNetworkHeader.getOrigin(qe.payload, offset), dest);
				}
				sendQueue.dequeue();
				startRetxmitTimer(SENDDONE_NOACK_WINDOW, SENDDONE_NOACK_OFFSET);
				return;
			}
			catch (ChannelBusyException ex)
			{
				if(DEBUG)System.out.println("[Forwarder] sendTask: send failed");
				CollectionDebug.logEventMsg("NET_C_FE_SENDDONE_FAIL", CtpNetworkHeader.getOriginSeqNo(qe.payload, offset), 
						CtpNetworkHeader.getOrigin(qe.payload, offset), dest);
				// A busy channel does not use up a retry; it only waits the longer 512..1023 ms
				// backoff.
				startRetxmitTimer(SENDDONE_FAIL_WINDOW, SENDDONE_FAIL_OFFSET);
				return;
			}

			// Entries with a client id below CLIENT_COUNT are local packets; the 0xFF entries from
			// forward() fall through to the forwarded case.
			if (qe.client < CLIENT_COUNT)
			{
				if(DEBUG)System.out.println("[Forwarder] sendDone: our packet for client " + qe.client + " , remove " + Utils.stringify(qe.payload) + " from queue");
				CollectionDebug.logEventMsg("NET_C_FE_SENT_MSG", CtpNetworkHeader.getOriginSeqNo(qe.payload, offset), 
						CtpNetworkHeader.getOrigin(qe.payload, offset), dest);

				linkEstimator.txAck(dest);

				if (sendListeners[qe.client] != null)
				{
					sendListeners[qe.client].sendDone(qe.payload, true);
				}
				sending = false;
				startRetxmitTimer(SENDDONE_OK_WINDOW, SENDDONE_OK_OFFSET);
				clientPtrs[qe.client] = 
						(FEQueueEntry) sendQueue.dequeue();
				return;
			}

			if(DEBUG)System.out.println("[Forwarder,Route] sendDone: successfully forwarded packet (client: " + qe.client + ").");
			CollectionDebug.logEventMsg("NET_C_FE_FWD_MSG", CtpNetworkHeader.getOriginSeqNo(qe.payload, offset), 
					CtpNetworkHeader.getOrigin(qe.payload, offset), dest);
			linkEstimator.txAck(dest);
			// Recording the forwarded packet lets later copies of it be dropped both on receipt
			// and at send time.
			sentCache.insert(qe.payload);
			sendQueue.dequeue();
			if(!qEntryPool.put(qe))
			{
				CollectionDebug.logEvent("NET_C_FE_PUT_QEPOOL_ERR");
				sending = false;
			}
			startRetxmitTimer(SENDDONE_OK_WINDOW, SENDDONE_OK_OFFSET);
		}
	}

	static class RetxmitTimerTask
	extends TimerTask
	{
		private final ForwarderEngine engine;

		RetxmitTimerTask(ForwarderEngine engine)
		{
			this.engine = engine;
		}

		/**
		 * Clearing sending here is what lets the next transmission start. The timer thread only
		 * posts the task, so all sending runs through taskQueue.
		 */
		public void run()
		{
			this.engine.sending = false;
			this.engine.taskQueue.post(this.engine.sendTask);
		}
	}

	static class CongestionTimerTask extends TimerTask
	{
		private final ForwarderEngine engine;

		CongestionTimerTask(ForwarderEngine engine)
		{
			this.engine = engine;
		}

		public void run()
		{
			// Unlike the retransmit task this leaves sending alone; the congested path returns
			// before sending is set.
			this.engine.taskQueue.post(this.engine.sendTask);
		}
	}

	/**
	 * Listener arrays are indexed by client id 0..10, and adding a listener replaces any earlier
	 * one for that id.
	 */
	public void addSendListener(int clientId, SendListener listener)
	{
		this.sendListeners[clientId] = listener;
	}

	public void removeSendListener(int clientId)
	{
		this.sendListeners[clientId] = null;
	}

	public void addReceiveListener(int clientId, ReceiveListener listener)
	{
		this.rcvListeners[clientId] = listener;
	}

	public void removeReceiveListener(int clientId)
	{
		this.rcvListeners[clientId] = null;
	}

	public void addInterceptListener(int clientId, InterceptListener listener)
	{
		this.interceptListeners[clientId] = listener;
	}

	public void removeInterceptListener(int id)
	{
		this.interceptListeners[id] = null;
	}
}
