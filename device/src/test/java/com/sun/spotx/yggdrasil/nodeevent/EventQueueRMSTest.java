/*
 * Checks the order in which events come out of two event queues. EventQueueRMS returns events in
 * put order, unget puts an event back at the head, and clear empties the queue. EventQueueHeap's
 * clear also drops an ungot event and resets its expected packet count to zero.
 */
package com.sun.spotx.yggdrasil.nodeevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EventQueueRMSTest {

    private static Event event(int request) {
        Request event = new Request(request);
        // The destination is ten times the request kind, so a retrieved event can be matched to
        // the one put. For example, request 3 carries destination 30.
        event.setDestination(request * 10);
        return event;
    }

    @Test
    public void eventsComeOutInOrderAndAnUngotEventComesBack() {
        EventQueueRMS queue = new EventQueueRMS("test");
        queue.put(event(2));
        queue.put(event(3));
        queue.put(event(4));

        assertEquals(2, new Request(queue.get()).getRequest());
        Event second = queue.get();
        assertEquals(3, new Request(second).getRequest());
        assertEquals(30, second.getDestination());
        // The ungot event comes back before event 4, so unget puts it at the head of the queue,
        // not at the tail.
        queue.unget(second);
        assertEquals(3, new Request(queue.get()).getRequest());
        assertEquals(4, new Request(queue.get()).getRequest());
        assertTrue(queue.isEmpty());

        queue.put(event(2));
        queue.clear();
        assertTrue(queue.isEmpty());
        // An empty queue's get returns an event of type NULL, not null, so the type can be read
        // without a check.
        assertEquals(Event.NULL, queue.get().getType());
    }

    @Test
    public void clearedHeapQueueDropsItsUngotEventAndCount() {
        EventQueueHeap queue = new EventQueueHeap();
        queue.put(event(2));
        queue.unget(queue.get());
        queue.clear();
        assertTrue(queue.isEmpty());
        assertEquals(0, queue.getExpectedPacketCount());
    }
}
