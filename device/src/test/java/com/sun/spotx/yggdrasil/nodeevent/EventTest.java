/*
 * Sends events through radiogram bytes and through serialize, and checks that type, sender, hash
 * code, timestamp, flags and each subclass's payload survive the trip. overTheAir writes the
 * events back to back and ends them with a NULL event. It then hands the frame to a fresh
 * radiogram as if received from the sender, so successive decodeEvent calls return the events in
 * order.
 */
package com.sun.spotx.yggdrasil.nodeevent;

import static org.junit.Assert.assertEquals;

import com.sun.spot.io.j2me.radiogram.Radiogram;

import org.junit.Test;

public class EventTest {

    private static final String SENDER = "0014.4F01.0000.0007";

    /** What one node writes into a radiogram, as another node decodes it. */
    private static Radiogram overTheAir(Event... events) throws Exception {
        Radiogram sent = new Radiogram(SENDER);
        for (Event event : events) {
            event.toDatagram(sent);
        }
        // The trailing NULL event ends the sequence, so decoding past the last real event yields
        // type NULL, as the first test checks.
        new GenericEvent(Event.NULL).toDatagram(sent);
        byte[] frame = sent.frame(4);
        Radiogram received = new Radiogram(null);
        received.received(frame, SENDER);
        return received;
    }

    @Test
    public void sampleCrossesARadiogramWithItsSensorIdOnce() throws Exception {
        Sample sample = EventFactory.newSample(8);
        sample.setSensorID(66);
        // Packing before the values puts the sensor id first. When the sample is packed again on
        // sending, its payload is no longer empty, so the id is not written a second time. Without
        // this call the payload would hold only 3300 and -7, and the receiver would read 3300 as
        // the sensor id.
        sample.pack();
        sample.writeInt(3300);
        sample.writeInt(-7);
        sample.setFlag(Event.FLAG_REQUEST_ACK);

        Radiogram radiogram = overTheAir(sample);
        Event event = EventDecoder.decodeEvent(radiogram);
        Sample received = new Sample(event);

        assertEquals(true, event.isFlagged(Event.FLAG_REQUEST_ACK));
        assertEquals(Event.DATA, received.getType());
        // The sender is the dotted-hex radiogram address read as one 64-bit number.
        assertEquals(0x00144F0100000007L, received.getSender());
        assertEquals(sample.getHashcode(), received.getHashcode());
        assertEquals(sample.getTimestamp(), received.getTimestamp());
        assertEquals(66, received.getSensorID());
        assertEquals(3300, received.readInt());
        assertEquals(-7, received.readInt());
        assertEquals(Event.NULL, EventDecoder.decodeEvent(radiogram).getType());
    }

    @Test
    public void requestAndNotificationCarryTheirKind() throws Exception {
        Request request = new Request(4);
        request.pack();
        Radiogram radiogram = overTheAir(request, new Notification(2), new GenericEvent(Event.NOTIFY));

        assertEquals(4, new Request(EventDecoder.decodeEvent(radiogram)).getRequest());
        assertEquals(2, new Notification(EventDecoder.decodeEvent(radiogram)).getNotification());
        // A GenericEvent of type NOTIFY has an empty payload. Notification's unpack then fails,
        // the exception is swallowed, and the field keeps its initial 0.
        assertEquals(0, new Notification(EventDecoder.decodeEvent(radiogram)).getNotification());
    }

    @Test
    public void serializedEventKeepsWhatItPacks() throws Exception {
        Configuration config = new Configuration(Configuration.TIME + 1);
        config.setSender(5);
        config.setDestination(9);
        // The Configuration is rebuilt from a GenericEvent made from its serialized form. Its
        // sender, destination, type and config type must therefore all be carried in that form.
        GenericEvent event = new GenericEvent(config.serialize());
        Configuration copy = new Configuration(event);

        assertEquals(9, event.getDestination());
        assertEquals(Event.CONFIG, copy.getType());
        assertEquals(5, copy.getSender());
        assertEquals(Configuration.TIME + 1, copy.getConfigType());
    }
}
