/*
 * Runs the mail program as its main starts it, sending to a GreenMail SMTP server on a free
 * loopback port. The test then hands node events straight to the EventServer singleton. It checks
 * three mails in order: none for nine announcements and one on the tenth, a low-battery mail after
 * a sample of 3300 follows one of 10001, and a mail for a shake. A separate test checks how
 * RecipiantHolder handles duplicate addresses, removal, trim and a capacity of zero.
 */
package com.sun.spotx.yggdrasil.host.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.spotx.yggdrasil.nodeevent.Event;
import com.sun.spotx.yggdrasil.nodeevent.EventFactory;
import com.sun.spotx.yggdrasil.nodeevent.GenericEvent;
import com.sun.spotx.yggdrasil.nodeevent.Sample;
import com.sun.spotx.yggdrasil.sensorframework.services.EventServer;

import java.net.ServerSocket;
import java.nio.file.Files;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

/**
 * The mail program as its main starts it, against an SMTP server on this machine; node events are
 * handed to its event server as they come off the air.
 */
public class EventSorterTest {

    private static final long NODE = 0x11;

    /**
     * Builds a sample of sensor 1 from NODE. The int written after pack() carries firstValue.
     */
    private static Event sample(int firstValue) throws Exception {
        Sample sample = EventFactory.newSample(8);
        sample.setSensorID(1);
        sample.pack();
        sample.writeInt(firstValue);
        sample.setSender(NODE);
        return sample;
    }

    /**
     * Waits up to 5 seconds for the total count of mails. Only the newest, mails[count - 1], has
     * its subject and first recipient checked.
     */
    private static void mailed(GreenMail smtp, int count, String subject) throws Exception {
        assertTrue(smtp.waitForIncomingEmail(5000, count));
        MimeMessage[] mails = smtp.getReceivedMessages();
        assertEquals(count, mails.length);
        assertEquals(subject, mails[count - 1].getSubject());
        assertEquals("recipient@mail.example", mails[count - 1].getAllRecipients()[0].toString());
    }

    @Test
    public void recipientAddedTwiceIsRemovedAndAnEmptiedListTakesNewOnes() throws Exception {
        RecipiantHolder recipients = new RecipiantHolder();
        recipients.add("recipient@mail.example");
        recipients.add("recipient@mail.example");
        recipients.remove("recipient@mail.example");
        // One remove after two identical adds leaves nothing.
        assertEquals(0, recipients.size());
        recipients.trim();
        recipients.add("other@mail.example");
        assertEquals("other@mail.example", recipients.getContents()[0].getAddress());

        // A holder created with 0 still accepts an address.
        RecipiantHolder none = new RecipiantHolder(0);
        none.add("other@mail.example");
        assertEquals(1, none.size());
    }

    @Test(timeout = 60000)
    public void mailsOnTheTenthAnnouncementALowBatteryAndAShake() throws Exception {
        int port;
        // Binding port 0 and closing the socket gets a port the system reports free, which
        // GreenMail then binds.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
        smtp.start();
        // The mail program reads the SMTP port from this property, so it must be set before main
        // runs.
        System.setProperty("mail.smtp.port", Integer.toString(port));
        System.setProperty("spot.host", "true");
        System.setProperty("spot.address", "0000.0000.0000.00BB");
        System.setProperty("spot.air", Files.createTempDirectory("air").toString());
        try {
            EventSorter.main(new String[0]);
            EventServer server = EventServer.getInstance();
            GenericEvent announce = new GenericEvent(Event.ANNOUNCE);
            announce.setSender(NODE);
            for (int i = 0; i < 9; i++) {
                server.handleNodeEvent(announce);
            }
            // Nine announcements from the same node must not send anything; the tenth produces the
            // first mail.
            assertEquals(0, smtp.getReceivedMessages().length);
            server.handleNodeEvent(announce);
            mailed(smtp, 1, "Spot won't be quiet");

            server.handleNodeEvent(sample(10001));
            server.handleNodeEvent(sample(3300));
            mailed(smtp, 2, "Low Battery!");

            GenericEvent shake = new GenericEvent(Event.SHAKE);
            shake.setSender(NODE);
            server.handleNodeEvent(shake);
            mailed(smtp, 3, "spotShakeEvent");
        } finally {
            smtp.stop();
        }
    }
}
