/*
 * Exposes collection-tree routing as a datagram connection for one client id. The first connection
 * built creates the link estimator, routing engine and forwarder engine, wires them together and
 * to two LowPanAdapter instances, and starts them. Later connections reuse these static engines.
 * Datagrams come from newDatagram, are filled by the caller and go out through send. The forwarder
 * reports completion, delivery and interception through this object's callback methods, which
 * decode the network header into a CtpPacket for the matching Ctp listener. The forwarder only
 * calls back after the matching add method has registered this connection.
 */
package com.sun.spot.io.j2me.ctp;

import com.sun.spot.peripheral.SpotFatalException;
import com.sun.squawk.io.ConnectionBase;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;

import org.evleto.ctp.forwarder.CtpNetworkHeader;
import org.evleto.ctp.forwarder.ForwarderEngine;
import org.evleto.ctp.forwarder.InterceptListener;
import org.evleto.ctp.forwarder.ReceiveListener;
import org.evleto.ctp.forwarder.SendListener;
import org.evleto.ctp.linkestimator.LinkEstimatorImpl;
import org.evleto.ctp.routing.CtpInfo;
import org.evleto.ctp.routing.RoutingEngine;
import org.evleto.radio.LowPanAdapter;

public class CtpConnection extends ConnectionBase implements DatagramConnection, SendListener, ReceiveListener, InterceptListener {

    
    /**
     * Identifies this connection to the shared forwarder; every listener registration, removal and
     * send passes it.
     */
    private int clientId = 0;
    /**
     * Read only in init, so it affects routing only when this connection is the one that creates
     * the shared engines.
     */
    private boolean isRoot;
    private CtpSendListener send;
    private CtpReceiveListener receive;
    private CtpInterceptListener intercept;
    /**
     * Datagram most recently passed to send; sendDone refills this same object with the buffer the
     * forwarder returns.
     */
    private CtpPacket downPacket;
    /**
     * One packet reused for every receive and forward callback; each callback resets it, so a
     * listener must copy anything it keeps before the next callback.
     */
    private CtpPacket upPacket;
    
    /**
     * Shared by all connections; a null linkEst means the engines have not been built yet.
     */
    private static LinkEstimatorImpl linkEst;
    private static RoutingEngine router;
    private static ForwarderEngine forwarder;
    
    private static LowPanAdapter linkEstSend;
    private static LowPanAdapter forwarderSend;
    
    public CtpConnection(int clientId, boolean isRoot) {
        this.clientId = clientId;
        this.isRoot = isRoot;
        init();
    }
    
    private void init() {
        upPacket = new CtpPacket();
        // Starting at the header length makes getLength count only data after the header.
        upPacket.offset = CtpNetworkHeader.LENGTH;

        // Only the first connection enters here, so a later connection's isRoot never reaches
        // router.setRoot.
        if(linkEst == null) {
            linkEst = new LinkEstimatorImpl();
            router = new RoutingEngine();
            forwarder = new ForwarderEngine();
            
            // Each engine gets its own adapter and is registered with it, so link-estimator and
            // forwarder traffic travel separately.
            linkEstSend = new LowPanAdapter((byte) 24);
            linkEstSend.registerProtocol(linkEst);
            forwarderSend = new LowPanAdapter((byte) 23);
            forwarderSend.registerProtocol(forwarder);
            
            // All three engines exist before any init runs, so each init can be given references
            // to the others.
            linkEst.init(router, router, router, linkEstSend);
            router.init(linkEst, linkEst, 10, 128, 512000,
                    forwarder, forwarder);
            forwarder.init(forwarderSend, linkEst, router, router, router);
            
            router.setRoot(isRoot);
            
            // Started only after every init has completed, so no engine runs against an unwired
            // partner.
            linkEst.start();
            router.start();
            forwarder.start();
        }
    }
    
    /**
     * Closes the connection..  Removes the listeners from the forwarder engine
     */
    public void close() {
        // Only unregisters this client id; the shared engines keep running for other connections.
        removeInterceptListener();
        removeReceiveListener();
        removeSendListener();
    }
    
    /**
     * The listener is stored before registration, so the field is set by the time the forwarder
     * can call receive. A second call replaces the earlier listener.
     */
    public void addReceiveListener(CtpReceiveListener rcv) {
        receive = rcv;
        forwarder.addReceiveListener(clientId, this);
    }
    
    public void removeReceiveListener() {
        forwarder.removeReceiveListener(clientId);
    }
    
    public void addInterceptListener(CtpInterceptListener intercept) {
        this.intercept = intercept;
        forwarder.addInterceptListener(clientId, this);
    }
    
    public void removeInterceptListener() {
        forwarder.removeInterceptListener(clientId);
    }
    
    public void addSendListener(CtpSendListener snd) {
        send = snd;
        forwarder.addSendListener(clientId, this);
    }
    
    public void removeSendListener() {
        forwarder.removeSendListener(clientId);
    }

    /**
     * A connection is built directly through its constructor, so reopening is refused.
     */
    public Connection open(String protocol, String name, int mode, boolean timeouts) throws IOException {
        throw new SpotFatalException("cannot reopen a connection");
    }

    /**
     * Both lengths come from the forwarder, so maximum and nominal length are always equal.
     */
    public int getMaximumLength() throws IOException {
        return forwarder.getMaxLength();
    }

    public int getNominalLength() throws IOException {
        return forwarder.getMaxLength();
    }

    /**
     * The size argument is ignored; the buffer comes from the forwarder. Read and write positions
     * both start just past the header, so a new datagram has getLength 0.
     */
    public Datagram newDatagram(int size) throws IOException {
        CtpPacket packet = new CtpPacket();
        packet.payload = forwarder.getPayload();
        packet.offset = CtpNetworkHeader.LENGTH;
        packet.endOfDataIndex = packet.offset;
        packet.payloadIndex = packet.offset;
        return packet;
    }

    public Datagram newDatagram(int size, String addr) throws IOException {
        throw new IllegalStateException("Method newDatagram(int size, String addr) is not implemented");
    }

    public Datagram newDatagram(byte[] buf, int size) throws IOException {
        throw new IllegalStateException("Method newDatagram(byte[] buf, int size) is not implemented");
    }

    public Datagram newDatagram(byte[] buf, int size, String addr) throws IOException {
        throw new IllegalStateException("Method newDatagram(byte[] buf, int size, String addr) is not implemented");
    }

    /**
     * Blocking receive is not supported; packets arrive only through the callback path.
     */
    public void receive(Datagram datagram) throws IOException {
        throw new IllegalStateException("Use addReceiveListener() instead.");
    }

    /**
     * Hands the packet's payload, up to its end of data, to the forwarder engine.
     */
    public void send(Datagram datagram) throws IOException {
        // The cast requires a datagram from newDatagram. Any other Datagram throws
        // ClassCastException.
        downPacket = (CtpPacket) datagram;
        // endOfDataIndex counts from buffer index 0, so the length includes the header. With
        // header length H and one writeInt, the forwarder gets H+4.
        forwarder.send(clientId, downPacket.payload, downPacket.endOfDataIndex);
    }
    
    /**
     * The routing engine itself serves as the CtpInfo view.
     */
    public CtpInfo getCtpInfo() {
        return router;
    }
    
    public void sendDone(byte[] payload, boolean success) {
        // reset sets both indices to offset, so the listener reads from just after the header in
        // the returned buffer.
        downPacket.reset();
        downPacket.payload = payload;
        
        // Header values are decoded from index 0 because the network header sits at the start of
        // the buffer.
        downPacket.etx = CtpNetworkHeader.getEtx(payload, 0);
        downPacket.option = CtpNetworkHeader.getOptions(payload, 0);
        downPacket.origin = CtpNetworkHeader.getOrigin(payload, 0);
        downPacket.seqno = CtpNetworkHeader.getOriginSeqNo(payload, 0);
        downPacket.thl = CtpNetworkHeader.getThl(payload, 0);
        downPacket.type = CtpNetworkHeader.getType(payload, 0);
        
        send.sendDone(downPacket, success);
    }

    /**
     * Fills the incoming packet from the payload and passes it to the receive listener.
     * @param payload
     * @param offset
     * @param len
     */
    public void receive(byte[] payload, int offset, int len) {
        upPacket.reset();
        // The stream reads from index offset up to index len, since len becomes endOfDataIndex
        // directly.
        upPacket.payload = payload;
        upPacket.payloadIndex = offset;
        upPacket.endOfDataIndex = len;
        
        upPacket.etx = CtpNetworkHeader.getEtx(payload, 0);
        upPacket.option = CtpNetworkHeader.getOptions(payload, 0);
        upPacket.origin = CtpNetworkHeader.getOrigin(payload, 0);
        upPacket.seqno = CtpNetworkHeader.getOriginSeqNo(payload, 0);
        upPacket.thl = CtpNetworkHeader.getThl(payload, 0);
        upPacket.type = CtpNetworkHeader.getType(payload, 0);

        receive.receive(upPacket);
    }
    
    /**
     * Decodes exactly as receive does, then returns the intercept listener's boolean straight to
     * the forwarder.
     */
    public boolean forward(byte[] payload, int offset, int len) {
        upPacket.reset();
        upPacket.payload = payload;
        upPacket.payloadIndex = offset;
        upPacket.endOfDataIndex = len;
        
        upPacket.etx = CtpNetworkHeader.getEtx(payload, 0);
        upPacket.option = CtpNetworkHeader.getOptions(payload, 0);
        upPacket.origin = CtpNetworkHeader.getOrigin(payload, 0);
        upPacket.seqno = CtpNetworkHeader.getOriginSeqNo(payload, 0);
        upPacket.thl = CtpNetworkHeader.getThl(payload, 0);
        upPacket.type = CtpNetworkHeader.getType(payload, 0);

        return intercept.forward(upPacket);
    }

}
