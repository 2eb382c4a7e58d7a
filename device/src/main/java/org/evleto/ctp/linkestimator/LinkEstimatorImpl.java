/*
 * Sits between a router and a lower sender and keeps link-quality estimates for up to ten
 * neighbours. Outgoing packets get a two-byte header at payload index 0, holding a flags byte with
 * the footer entry count and then a sequence number. After the data comes a footer of neighbour
 * address and inbound quality pairs. Incoming broadcast packets update the table from their header
 * sequence numbers, and then every packet goes on to the router. Beacon reception counts feed
 * inquality and, through it, EETX, while txAck and txNoAck feed a separate data-driven EETX
 * update. init must run before anything else because it allocates the table and stores the
 * collaborators.
 */
package org.evleto.ctp.linkestimator;

import com.sun.spot.peripheral.ChannelBusyException;
import com.sun.spot.peripheral.NoAckException;
import com.sun.spot.peripheral.radio.IProtocolManager;
import com.sun.spot.peripheral.radio.LowPanHeaderInfo;
import com.sun.spot.util.Utils;
import com.sun.squawk.util.Arrays;

import java.util.Random;

import org.evleto.radio.Send;
import org.evleto.utils.StdControl;

public class LinkEstimatorImpl implements IProtocolManager, Send, StdControl, LinkEstimator {

    // Debugging constants
    private static final boolean DEBUG = true;

    /**
     * Reads and writes the header fields as single unsigned bytes masked with 0xff, so a value
     * above 255 is written modulo 256 and always reads back as 0 to 255.
     */
    static class Header {

        static final int LENGTH = 2;

        private static final int FLAG_OFFSET = 0;
        private static final int SEQ_NO_OFFSET = 1;

        static int getFlags(byte[] payload, int offset) {
            return 0xff & payload[offset + FLAG_OFFSET];
        }

        static void setFlags(int value, byte[] payload, int offset) {
            payload[offset + FLAG_OFFSET] = (byte) (0xff & value);
        }

        static int getSeqNo(byte[] payload, int offset) {
            return 0xff & payload[offset + SEQ_NO_OFFSET];
        }

        static void setSeqNo(int value, byte[] payload, int offset) {
            payload[offset + SEQ_NO_OFFSET] = (byte) (0xff & value);
        }
    }

    // Footer
    static class Footer {

        /**
         * One footer entry is SIZE_OF_LONG bytes of address followed by two bytes of quality.
         */
        static final int LENGTH = Utils.SIZE_OF_LONG + 2;

        static void appendNeighborStatEntry(long ll_addr, int inquality,
                byte[] payload, int offset) {
            Utils.writeBigEndLong(payload, offset, ll_addr);
            // Only the low 16 bits of inquality are written, high byte first; for example 300
            // becomes 0x01 then 0x2C.
            payload[offset + Utils.SIZE_OF_LONG] = (byte) ((inquality & 0xff00) >> 8);
            payload[offset + Utils.SIZE_OF_LONG + 1] = (byte) (inquality & 0xff);
        }
    }
    // Link estimator packet flags
    private static final int NUM_ENTRIES_FLAG = 0x0f;
    // Neighbor Table Flags
    private static final int VALID_ENTRY = 0x01;
    /**
     * These are bits in NeighbourTableEntry.flags. A slot is in use only while VALID_ENTRY is set,
     * and INIT_ENTRY marks a slot whose first sequence number has not yet been recorded.
     */
    private static final int MATURE_ENTRY = 0x02;
    private static final int INIT_ENTRY = 0x04;
    private static final int PINNED_ENTRY = 0x08;
    private static final int NEIGHBOR_TABLE_SIZE = 10;
    /**
     * An unknown sender may evict a mature, unpinned entry only if that entry's EETX is at least
     * this. EETX is 10*(1/p - 1), so 55 means a delivery ratio of about 15%.
     */
    private static final int EVICT_EETX_THRESHOLD = 55;
    /**
     * inage is set to this on every beacon and decremented on each re-estimate; at zero the entry
     * loses VALID_ENTRY.
     */
    private static final int MAX_AGE = 6;
    /**
     * A sequence gap larger than this discards the counters and restarts the estimate.
     */
    private static final int MAX_PKT_GAP = 10;
    private static final int BEST_EETX = 0;
    private static final int INVALID_RVAL = 0xff;
    /**
     * Lookups return 0xff for "no slot", which cannot clash with a real index because the table
     * has ten slots.
     */
    private static final int INVALID_NEIGHBOR_ADDR = 0xff;
    private static final int VERY_LARGE_EETX_VALUE = 255;
    /**
     * Averaging weight in tenths: new = (9*old + 1*sample)/10.
     */
    private static final int ALPHA = 9;
    /**
     * Number of data sends, acked or not, after which updateDEETX folds the counts into EETX.
     */
    private static final int DLQ_PKT_WINDOW = 5;
    /**
     * Beacons received before a re-estimate; also the smallest divisor used for the reception
     * ratio.
     */
    private static final int BLQ_PKT_WINDOW = 3;
    private static final int LARGE_EETX_VALUE = 60;
    // Neighbor table entry
    private NeighbourTableEntry[] neighborTable;

    public class NeighbourTableEntry {

        /**
         * Link-layer address, meaningful only while VALID_ENTRY is set.
         */
        long ll_addr;
        /**
         * Last header sequence number heard from this neighbour, 0 to 255.
         */
        int lastseq;

        // Beacon Link quality
        int rcvcnt;
        /**
         * Beacons inferred lost from sequence gaps; cleared together with rcvcnt after each
         * re-estimate.
         */
        int failcnt;

        int flags;
        /**
         * Remaining lifetime counted in re-estimates.
         */
        int inage;
        /**
         * Inbound delivery ratio scaled to 0 to 255 and smoothed with ALPHA; it stays 0 until the
         * first re-estimate.
         */
        int inquality;

        int eetx; // estimated ETX

        // Data-driven estimation
        int data_success;
        /**
         * data_success and data_total count acked sends and all sends since the last data-driven
         * update.
         */
        int data_total;
    };
    /**
     * Next outgoing header sequence number; the int keeps growing, but only its low byte is sent.
     */
    private int linkEstSeq = 0;
    /**
     * Slot last placed in a footer. The next footer starts after it, so entries take turns when
     * not all of them fit.
     */
    private int prevSentIdx = 0;
    private Random random;
    private IProtocolManager router;
    private LinkEstimatorListener linkEstListener;
    private CompareBitListener cmpBitListener;
    private Send lowerSend;
    private int maxPayloadLen;

    /**
     * Every slot starts with flags 0, meaning not valid, so the table begins empty.
     */
    public void init(IProtocolManager router, LinkEstimatorListener linkEstListener, CompareBitListener cmpBitListener, Send lowerSend) {
        this.router = router;
        this.linkEstListener = linkEstListener;
        this.cmpBitListener = cmpBitListener;
        this.lowerSend = lowerSend;
        random = new Random(System.currentTimeMillis());

        // Cached once; the footer capacity calculation relies on it.
        maxPayloadLen = lowerSend.getMaxLength();

        neighborTable = new NeighbourTableEntry[NEIGHBOR_TABLE_SIZE];
        for (int i = 0; i < NEIGHBOR_TABLE_SIZE; i++) {
            neighborTable[i] = new NeighbourTableEntry();
            neighborTable[i].flags = 0x00;
        }
        System.out.println("[LI] Link estimator init");

    }

    /**
     * Adds the link estimation header and a footer at the end of the packet
     */
    private int addLinkEstHeaderAndFooter(byte[] payload, int len) {
    	System.out.println("[LI] newlen1 = " + len);
        // Counts the entries that fit after the header and data. For example, maxPayloadLen 100
        // and len 40 with ten-byte entries gives (100-40-2)/10 = 5.
        int maxEntries = (maxPayloadLen - len - Header.LENGTH) / Footer.LENGTH;
        // The count must fit the four-bit NUM_ENTRIES_FLAG field.
        if (maxEntries > 15) {
            maxEntries = 15;
        }
        if (DEBUG) {
            	System.out.println("[LI] Max payload is:" + maxPayloadLen  + ", maxEntries is: " + maxEntries);
        }
        int j = 0;
        int newPrevSentIdx = 0;
        // Makes at most one lap of the table, starting just after prevSentIdx, and sends only
        // valid, mature entries. For example, prevSentIdx 7 visits 8, 9, 0 and on to 7.
        for (int i = 0; i < NEIGHBOR_TABLE_SIZE && j < maxEntries; i++) {
            int k = (prevSentIdx + i + 1) % NEIGHBOR_TABLE_SIZE;
            if ((neighborTable[k].flags & VALID_ENTRY) == VALID_ENTRY
                    && (neighborTable[k].flags & MATURE_ENTRY) == MATURE_ENTRY) {
                // Entry j lands right after the data, which itself starts at Header.LENGTH.
                Footer.appendNeighborStatEntry(neighborTable[k].ll_addr,
                        neighborTable[k].inquality, payload, len + Header.LENGTH
                        + j * Footer.LENGTH);
                newPrevSentIdx = k;
                if (DEBUG) {
                    System.out.println("[LI] Loaded on footer: " + j  + " " +
                    		Long.toString(neighborTable[k].ll_addr,16) + " " + neighborTable[k].inquality);
                }
                j++;
            }
        }
        // If no entry was written this becomes 0, so the next scan begins at index 1.
        prevSentIdx = newPrevSentIdx;
        // The header fills payload[0] and payload[1], so the caller's data must already sit at
        // Header.LENGTH, as getOffset reports.
        Header.setSeqNo(linkEstSeq++, payload, 0);
        Header.setFlags(0, payload, 0);
        // The flags byte carries only the entry count.
        Header.setFlags(NUM_ENTRIES_FLAG & j, payload, 0);
        int newlen = Header.LENGTH + len + j * Footer.LENGTH;
	System.out.println("[LI] newlen2 = " + newlen);
        return newlen;
    }

    /**
     * Prepares a slot for a new neighbour as valid and in the INIT state with EETX 0. Overwriting
     * flags also clears any MATURE or PINNED bit left over from an evicted neighbour.
     */
    private void initNeighborIdx(int i, long ll_addr) {
        NeighbourTableEntry ne = neighborTable[i];
        ne.ll_addr = ll_addr;
        ne.lastseq = 0;
        ne.rcvcnt = 0;
        ne.failcnt = 0;
        ne.flags = INIT_ENTRY + VALID_ENTRY;
        ne.inage = MAX_AGE;
        ne.inquality = 0;
        ne.eetx = BEST_EETX;
    }

    /**
     * Linear search over valid slots only; returns INVALID_NEIGHBOR_ADDR when the address is
     * absent.
     */
    private int findIdx(long ll_addr) {
        for (int i = 0; i < NEIGHBOR_TABLE_SIZE; i++) {
            if ((neighborTable[i].flags & VALID_ENTRY) == VALID_ENTRY
                    && neighborTable[i].ll_addr == ll_addr) {
                return i;
            }
        }
        return INVALID_NEIGHBOR_ADDR;
    }

    /**
     * Returns the first slot without VALID_ENTRY, or INVALID_NEIGHBOR_ADDR when all ten are in
     * use.
     */
    private int findEmptyNeighborIdx() {
        for (int i = 0; i < NEIGHBOR_TABLE_SIZE; i++) {
            if ((neighborTable[i].flags & VALID_ENTRY) != VALID_ENTRY) {
                return i;
            }
        }
        return INVALID_NEIGHBOR_ADDR;
    }

    /**
     * Only valid, mature, unpinned entries are candidates. Because the comparison is >=, ties go
     * to the later index.
     */
    private int findWorstNeighborIdx(int thresholdEETX) {
        int worstNeighborIdx = INVALID_NEIGHBOR_ADDR;
        int worstEETX = 0;

        for (int i = 0; i < NEIGHBOR_TABLE_SIZE; i++) {
            if ((neighborTable[i].flags & VALID_ENTRY) != VALID_ENTRY) {
                System.out.println("[LI], Invalid so continuing\n");
                continue;
            }
            if ((neighborTable[i].flags & MATURE_ENTRY) != MATURE_ENTRY) {
                System.out.println("[LI], Not mature, so continuing\n");
                continue;
            }
            if ((neighborTable[i].flags & PINNED_ENTRY) == PINNED_ENTRY) {
                System.out.println("[LI], Pinned entry, so continuing\n");
                continue;
            }
            int thisEETX = neighborTable[i].eetx;
            if (thisEETX >= worstEETX) {
                worstNeighborIdx = i;
                worstEETX = thisEETX;
            }
        }

        // With no candidates, worstEETX stays 0, so even a threshold of 0 returns
        // INVALID_NEIGHBOR_ADDR. With candidates and threshold BEST_EETX, the worst candidate is
        // always returned.
        if (worstEETX >= thresholdEETX) {
            return worstNeighborIdx;
        } else {
            return INVALID_NEIGHBOR_ADDR;
        }
    }

    /**
     * Picks a random valid, unpinned, not-yet-mature entry in two passes: the first counts the
     * eligible slots, and the second walks to the cnt-th of them.
     */
    private int findRandomNeighborIdx() {
        int num_eligible_eviction = 0;
        for (int i = 0; i < NEIGHBOR_TABLE_SIZE; i++) {
            if ((neighborTable[i].flags & VALID_ENTRY) == VALID_ENTRY
                    && (neighborTable[i].flags & PINNED_ENTRY) != PINNED_ENTRY
                    && (neighborTable[i].flags & MATURE_ENTRY) != MATURE_ENTRY) { // not mature, in the initiation period
                num_eligible_eviction++;
            }
        }
        
        if (num_eligible_eviction == 0) { // no poorly-estimated neighbors, no random eviction
            return INVALID_NEIGHBOR_ADDR;
        }

        // For example, three eligible slots and a draw of 7 give cnt 1, so the second eligible
        // slot is returned.
        int cnt = random.nextInt(65535) % num_eligible_eviction;
        for (int i = 0; i < NEIGHBOR_TABLE_SIZE; i++) {
            if ((neighborTable[i].flags & VALID_ENTRY) == VALID_ENTRY
                    && (neighborTable[i].flags & PINNED_ENTRY) != PINNED_ENTRY
                    && (neighborTable[i].flags & MATURE_ENTRY) != MATURE_ENTRY && cnt-- == 0) {
                return i;
            }
        }
        return INVALID_NEIGHBOR_ADDR;
    }

    /**
     * Integer weighted average. For example, old 20 and sample 40 give (180+40)/10 = 22, and an
     * invalid sample of 255 on old 0 gives 25.
     */
    private void updateEETX(NeighbourTableEntry ne, int newEst) {
        ne.eetx = (char) ((ALPHA * ne.eetx + (10 - ALPHA) * newEst) / 10);
    }

    /**
     * EETX update with data
     */
    private void updateDEETX (NeighbourTableEntry ne) {
    	int estETX;
    	if (ne.data_success == 0) {
    		estETX = (ne.data_total - 1) * 10;
    	} else {
    		estETX = 10 * ne.data_total / ne.data_success - 10;
    		ne.data_success = 0;
            ne.data_total = 0;
    	}
    	updateEETX(ne, estETX);
    }
    
    /**
     * Compute EETX given the quality estimates
     *
     * @param q1 the link quality estimate
     * @return EETX, which is 10 times the actual value
     */
    int computeEETX(int q1) {
        if (q1 > 0) {
            // q1 is a 0 to 255 reception ratio. For example, 255 gives 0, 128 gives 2550/128 - 10
            // = 9, and 5 gives 500, which is capped at 255.
            int q = (255 * 10 / q1) - 10;
            if (q > 255) {  // uint_8, 0-255
                q = 255;
            }
            return q;
        } else {
            // A zero ratio maps to 255, the same value callers treat as unknown.
            return INVALID_RVAL;  // invalid
        }
    }


    /**
     * Re-estimates each valid slot whose address is n: it ages the slot, either expires it or
     * marks it mature and folds the reception ratio into inquality, and then recomputes EETX from
     * inquality.
     */
    private void updateNeighborTableEst(long n) {
        int minPkt = BLQ_PKT_WINDOW;

        int newEst;
        int totalPkt;
        System.out.println("[LI] updateNeighbourTableEst");
        for (int i = 0; i < NEIGHBOR_TABLE_SIZE; i++) {
            NeighbourTableEntry ne = neighborTable[i];
            if (ne.ll_addr == n) {
                if ((ne.flags & VALID_ENTRY) == VALID_ENTRY) {
                    // It reaches the end of life time
                    if (ne.inage > 0) {
                        ne.inage--;
                    }
                    if (ne.inage == 0) {
                        // XOR clears VALID_ENTRY here because the bit was just checked to be set.
                        ne.flags ^= VALID_ENTRY;
                        ne.inquality = 0;
                    } else {
                        // make the entry mature
                        System.out.println("[LI] Making link: " + i + "(" +
                    		    ne.ll_addr + ") mature");
                        ne.flags |= MATURE_ENTRY;

                        // Link re-estimate
                        totalPkt = ne.rcvcnt + ne.failcnt;
                        if (DEBUG) {
                            System.out.println("[LI] MinPkt: " + minPkt + ", totalPkt: " + totalPkt);
                        }
                        // Pads the divisor to BLQ_PKT_WINDOW so that a handful of beacons can't
                        // report a full-quality link too early.
                        if (totalPkt < minPkt) {
                            totalPkt = minPkt;
                        }
                                	
                        if (totalPkt == 0) {
                            ne.inquality = (char) (ALPHA * ne.inquality) / 10;
                        } else {
                            // For example, rcvcnt 3, failcnt 1 and an old inquality of 200 give
                            // newEst 255*3/4 = 191 and a new inquality of (1800+191)/10 = 199.
                            newEst = 255 * ne.rcvcnt / totalPkt;
                            System.out.println("[LI], LITest " + ne.ll_addr + ": " +
                            		ne.inquality + " -> " + (ALPHA * ne.inquality + (10 - ALPHA) * newEst) / 10);
                            ne.inquality = (char) (ALPHA * ne.inquality + (10 - ALPHA) * newEst) / 10;
                        }
                        ne.rcvcnt = 0;
                        ne.failcnt = 0;
                    }
                    // EETX update
                    updateEETX(ne, computeEETX(ne.inquality));
                } else {
                    // represents a empty entry or invalid entry
                    System.out.println("[LI] - entry " + i + " is invalid.");
                }
            }
        }
    }

    /**
     * Records one beacon carrying header sequence number seq. In the INIT state lastseq is first
     * set to seq, so the gap is 0 and the beacon counts as received with no losses.
     */
    void updateNeighborEntryIdx(int idx, int seq) {
        // Try to turn of the init state
        if ((neighborTable[idx].flags & INIT_ENTRY) == INIT_ENTRY) {
            System.out.println("[LI] Init entry update");
            neighborTable[idx].lastseq = seq;
            neighborTable[idx].flags &= ~INIT_ENTRY;
        }

        // We estimate only if it is not in the idle mode
        // Sequence numbers are 8 bits, so the gap is taken modulo 256 across the wrap.
        int packetGap = (seq - neighborTable[idx].lastseq) & 0xFF;
        System.out.println("[LI] updateNeighborEntryIdx: prevseq " + neighborTable[idx].lastseq +
        		", curseq " + seq + ", gap " + packetGap);
        neighborTable[idx].lastseq = seq;
        neighborTable[idx].rcvcnt++;
        // inage is reset before any re-estimate, so updateNeighborTableEst leaves it at MAX_AGE -
        // 1.
        neighborTable[idx].inage = MAX_AGE;
        if (packetGap > 0) {
            // For example, lastseq 250 and seq 2 give a gap of (2-250)&0xFF = 8, so 7 beacons
            // count as lost. A repeated seq gives gap 0 and adds no loss.
            neighborTable[idx].failcnt += packetGap - 1;
        }
        if (packetGap > MAX_PKT_GAP) {
            //packet gap is too big
            //we will lose accuracy if we continue
            neighborTable[idx].failcnt = 0;
            // Restarting at one received beacon counts the current packet and drops the older
            // history.
            neighborTable[idx].rcvcnt = 1;
            neighborTable[idx].inquality = 0;
        }
        // link reestimate
        if (neighborTable[idx].rcvcnt >= BLQ_PKT_WINDOW) {
            // Re-estimation starts once 3 beacons have been counted; afterwards
            // updateNeighborTableEst clears the counters unless the entry expired.
            updateNeighborTableEst(neighborTable[idx].ll_addr);
        }
    }

    void print_neighbor_table() {
        for (int i = 0; i < NEIGHBOR_TABLE_SIZE; i++) {
            NeighbourTableEntry ne = neighborTable[i];
            if ((ne.flags & VALID_ENTRY) == VALID_ENTRY) {
                System.out.println("[LI],[LITest] " + i +
                    		":" + Long.toString(ne.ll_addr,16) + " inQ=" + ne.inquality + ", " + "inA=" + ne.inage
                    		+ ", rcv=" + ne.rcvcnt + ", fail=" + ne.failcnt + ", Q=" + computeEETX(ne.inquality)
                    	    + ", valid=" + ((neighborTable[i].flags&VALID_ENTRY)==VALID_ENTRY)
                    	    + ", mature=" + ((neighborTable[i].flags&MATURE_ENTRY)==MATURE_ENTRY));
            }
        }
    }

    void print_packet(byte[] msg) {
        System.out.println(Utils.stringify(msg));
    }


    // Interface for the upper layer to query routing information
    public int getLinkQuality(long neighbor) {
        int idx = findIdx(neighbor);
        if (idx == INVALID_NEIGHBOR_ADDR) {
            return INVALID_RVAL; // 0xff, 255
        }
        // Immature entries report 255 just like unknown ones, so callers see a real EETX only
        // after the first re-estimate.
        if ((neighborTable[idx].flags & MATURE_ENTRY) == MATURE_ENTRY) {
            return neighborTable[idx].eetx;
        }
        return INVALID_RVAL;
    }


    // Interface functions for the upper layer to update routing table

    public void insertNeighbor(long neighbor) {
        int nidx;
        nidx = findIdx(neighbor);
        if (nidx != INVALID_NEIGHBOR_ADDR) {
            System.out.println("[LI] insert: Found the entry, no need to insert");
            // entry is already in the table, nothing to do
            return;
        }
        // A neighbour that is already present keeps its estimates; only a new one takes a slot.
        nidx = findEmptyNeighborIdx();
        if (nidx != INVALID_NEIGHBOR_ADDR) {
            // found an empty entry
            System.out.println("[LI] insert: inserted into the empty slot");
            initNeighborIdx(nidx, neighbor);
        } else {
            // no empty entry
            // find a bad entry to replace
            nidx = findWorstNeighborIdx(BEST_EETX);
            // With threshold BEST_EETX the worst mature, unpinned entry is replaced. If no such
            // entry exists the insert is dropped without notice.
            if (nidx != INVALID_NEIGHBOR_ADDR) {
                System.out.println("[LI] insert: inserted by replacing an entry for neighbor: " +
                    neighborTable[nidx].ll_addr);
                // The listener is told before the slot is overwritten, while ll_addr still holds
                // the old address.
                linkEstListener.evicted(neighborTable[nidx].ll_addr);
                initNeighborIdx(nidx, neighbor);
            }
        }
    }

    /**
     * Pinned entries are skipped by both eviction searches; an unknown neighbour is ignored.
     */
    public void pinNeighbor(long neighbor) {
        int nidx;
        nidx = findIdx(neighbor);
        if (nidx == INVALID_NEIGHBOR_ADDR) {
            return;
        }
        neighborTable[nidx].flags |= PINNED_ENTRY;
    }

    public void unpinNeighbor(long neighbor) {
        int nidx;
        nidx = findIdx(neighbor);
        if (nidx == INVALID_NEIGHBOR_ADDR) {
            return;
        }
        neighborTable[nidx].flags &= ~PINNED_ENTRY;
    }

    public void txAck(long neighbor) {
        int nidx;
        nidx = findIdx(neighbor);
        if (nidx == INVALID_NEIGHBOR_ADDR) {
            return;
        }
        NeighbourTableEntry ne = neighborTable[nidx];
        ne.data_success++;
        ne.data_total++;
        // Once DLQ_PKT_WINDOW sends have been counted, a data-driven EETX update follows.
        if (ne.data_total >= DLQ_PKT_WINDOW) {
            updateDEETX(ne);
        }
    }

    public void txNoAck(long neighbor) {
        int nidx;
        nidx = findIdx(neighbor);
        if (nidx == INVALID_NEIGHBOR_ADDR) {
            return;
        }
        NeighbourTableEntry ne = neighborTable[nidx];
        ne.data_total++;
        if (ne.data_total >= DLQ_PKT_WINDOW) {
            updateDEETX(ne);
        }
    }

    /**
     * Re-start a DLQ estimate
     * @param neighbor
     */
    public void clearDLQ(long neighbor) {
        int nidx;
        nidx = findIdx(neighbor);
        if (nidx == INVALID_NEIGHBOR_ADDR) {
            return;
        }
        // Discards the current data window so the next DLQ_PKT_WINDOW sends start a fresh sample.
        NeighbourTableEntry ne = neighborTable[nidx];
        ne.data_total = 0;
        ne.data_success = 0;
    }

    /*
     * Process an incoming packet
     */
    public void processIncomingData(byte[] payload, LowPanHeaderInfo info) {

        System.out.println("[LI] Received upper packet. Will signal up");
        System.out.println("[LI] receiving packet, buf addr: " + Utils.stringify(payload));

        /*
         * Only packets sent to the broadcast address 0xFFFF
         * are used for link estimation.
         */ 
        if (info.destinationAddress == 65535L) {
            long ll_addr;
            int hdr_flags;
            int hdr_seq_no;
            int num_entries;
            int nidx;
            boolean acked;

            // The sender's link address is the key into the neighbour table.
            ll_addr = info.originator;
            hdr_flags = Header.getFlags(payload, 0);
            hdr_seq_no = Header.getSeqNo(payload, 0);

            System.out.println("[LI] Got seq: " + hdr_seq_no + " from link: " + ll_addr);

            // Footer entries are counted but not read here.
            num_entries = hdr_flags & NUM_ENTRIES_FLAG;

            if (DEBUG) {
                print_neighbor_table();
            }

            nidx = findIdx(ll_addr);
            if (nidx != INVALID_NEIGHBOR_ADDR) {
                // found the entry 
                System.out.println("[LI] Found the entry so updating");
                updateNeighborEntryIdx(nidx, hdr_seq_no);
            } else {

                // not found
                // find an empty entry
                nidx = findEmptyNeighborIdx();
                if (nidx != INVALID_NEIGHBOR_ADDR) {
                    // found one
                    System.out.println("[LI] Found an empty entry");
                    // A new entry starts in INIT, so this first beacon sets its baseline sequence
                    // number.
                    initNeighborIdx(nidx, ll_addr);
                    updateNeighborEntryIdx(nidx, hdr_seq_no);
                } else {

                    // no empty entry
                    //
                    // find the worst and evict it if it is 
                    // worse than the evictionEETX threshold
                    nidx = findWorstNeighborIdx(EVICT_EETX_THRESHOLD);
                    // Eviction here needs an EETX of at least 55. The replacement is only
                    // initialised, so this beacon is not counted toward its estimate.
                    if (nidx != INVALID_NEIGHBOR_ADDR) {
                        System.out.println("[LI] Evicted neighbor " + neighborTable[nidx].ll_addr +
                                " at idx " + nidx);
                        linkEstListener.evicted(neighborTable[nidx].ll_addr);
                        initNeighborIdx(nidx, ll_addr);
                    } else {
                        System.out.println("[LI] No room in the table");
                        //consult compare bit interface
                        // whether the info is very good or not
                        acked = info.linkQuality > 105;
                        // acked is true when the radio link quality exceeds 105. If the listener
                        // agrees, only an immature, unpinned entry can be replaced.
                        if (cmpBitListener.shouldInsert(payload, info, acked)) {
                            nidx = findRandomNeighborIdx();
                            if (nidx!= INVALID_NEIGHBOR_ADDR) {
                                linkEstListener.evicted(neighborTable[nidx].ll_addr);
                                initNeighborIdx(nidx, ll_addr);
                            }
                        }
                    }
                }
            }
        }
        // Every packet reaches the router, broadcast or not, with the link-estimation header still
        // at the front.
        this.router.processIncomingData(payload, info);

    }

    /**
     * Low layer sender. Appends link estimation header and footer then 
     * passes it down.
     */
    public void send(long dst, byte[] payload, int offset, int len) throws NoAckException, ChannelBusyException {

    	// Copies the caller's range for the log line.
    	byte[] b = Arrays.copy(payload,offset,len, 0, len);
        System.out.println("[LI] send: " + Utils.stringify(b));

        // Header and footer positions count from index 0 rather than offset, so payload must be
        // large enough for newlen.
        int newlen = addLinkEstHeaderAndFooter(payload, len);

        if (DEBUG) {
            
            	System.out.println("[LITest] send packet of length " + len  + " became " + newlen );
            }

        // Prints the already incremented value, which is the sequence number of the next packet.
        System.out.println("[LI] Sending seq: " + linkEstSeq);
        // Sending from index 0 puts the header first on the wire.
        lowerSend.send(dst, payload, 0, newlen);
    }

    public byte[] getPayload() {
        return lowerSend.getPayload();
    }

    public int getOffset() {
        // Upper layers write their data after the space reserved for the header.
        return lowerSend.getOffset() + Header.LENGTH;
    }

    public int getMaxLength() {
        // Reserves room for the header and one footer entry; more entries fit only when the data
        // is shorter than this limit.
        return lowerSend.getMaxLength() - Header.LENGTH - Footer.LENGTH;
    }

    /**
     * No work is done here; init does all of the setting up.
     */
    public boolean start() {
        System.out.println("[LI] Link estimator start");
        return true;
    }

    public boolean stop() {
        return true;
    }
}
