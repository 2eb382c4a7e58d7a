package com.sun.spotx.yggdrasil.host.mail;

import com.sun.spotx.yggdrasil.nodeevent.Event;

/**
 * Mails on every SHAKE event, with no counting or throttling per sender.
 */
public class ShakeMailDecisionMaker extends MailDecisionMaker{

    @Override
    public int getEventType() {
        return Event.SHAKE;
    }

    public void handleNodeEvent(Event event) {
        super.sendMail("spotShakeEvent", "someone is shaking a SunSpot with IEEE address "+Long.toHexString(event.getSender()));
    }

}
