/*
 * Remembers signatures of CTP packets (origin, origin sequence number, thl and type, read from the
 * header at offset 0) in a circular array of preallocated slots. first indexes the oldest entry
 * and count is the number in use. lookup reports whether a payload's signature is stored. insert
 * appends it after the newest entry and evicts one first when full. flush forgets every entry
 * without clearing the slots.
 */
package org.evleto.utils;

import org.evleto.ctp.forwarder.CtpNetworkHeader;

public class LruCtpMsgCache {

    CtpPacketSig[] cache;
    int first;
    int count;

    class CtpPacketSig {

        long origin;
        int seqno;
        int type;
        int thl;
    }

    /**
     * Every slot gets its own object here, and later code only overwrites their fields; first and
     * count start at zero from the field defaults.
     */
    public LruCtpMsgCache(int size) {
        this.cache = new CtpPacketSig[size];
        for (int i = 0; i < cache.length; i++) {
            cache[i] = new CtpPacketSig();
            CtpPacketSig o = cache[i];
            o.origin = 0;
            o.seqno = 0;
            o.type = 0;
            o.thl = 0;
        }
    }

    private void init() {
        first = 0;
        count = 0;
    }

    public void printCache() {
        System.out.println();
        for (int i = 0; i < cache.length; i++) {
            System.out.println("[" + Long.toString(cache[i].origin, 16) + " " + cache[i].seqno
                    + " " + cache[i].type + " " + cache[i].thl + "]");
        }
        System.out.println("first " + first + " count " + count);
        System.out.println();
    }

    /**
     * Returns the matching entry's position counted from the oldest (0), or count when nothing
     * matches.
     */
    int internal_lookup(byte[] payload) {
        int i;
        for (i = 0; i < count; i++) {
            int idx = (i + first) % cache.length;
            if (CtpNetworkHeader.getOrigin(payload, 0) == cache[idx].origin &&
                    CtpNetworkHeader.getOriginSeqNo(payload, 0) == cache[idx].seqno &&
                    CtpNetworkHeader.getThl(payload, 0) == cache[idx].thl &&
                    CtpNetworkHeader.getType(payload, 0) == cache[idx].type) {
                break;
            }
        }
        return i;
    }

    /**
     * Positions at or past count are ignored, and removing the oldest only advances first.
     */
    void remove(int i) {
        if (i >= count) {
            return;
        }
        if (i == 0) {
            first = (first + 1) % cache.length;
        } else {
            // Later entries move back one slot, and the removed entry's object becomes the free
            // slot after the newest, so no two slots share one object.
            CtpPacketSig removed = cache[(i + first) % cache.length];
            for (int j = i; j < count - 1; j++) {
                cache[(j + first) % cache.length] = cache[(j + first + 1) % cache.length];
            }
            cache[(count - 1 + first) % cache.length] = removed;
        }
        count--;
    }

    public void insert(byte[] payload) {
        if (count == cache.length) {//if cache is full
            int i = internal_lookup(payload);
            // When the cache is full, a matching entry is removed so that the payload is re-added
            // as newest. With no match, i equals count and i % count is 0, so the oldest entry is
            // evicted; for example, capacity 4 with no match gives 4 % 4 = 0.
            remove(i % (count));
        }
        cache[(first + count) % cache.length].origin = CtpNetworkHeader.getOrigin(payload, 0);
        cache[(first + count) % cache.length].seqno = CtpNetworkHeader.getOriginSeqNo(payload, 0);
        cache[(first + count) % cache.length].thl = CtpNetworkHeader.getThl(payload, 0);
        cache[(first + count) % cache.length].type = CtpNetworkHeader.getType(payload, 0);
        count++;
    }

    public boolean lookup(byte[] payload) {
        return internal_lookup(payload) < count;
    }

    public void flush() {
        init();
    }
}
