package com.sun.spotx.yggdrasil.host.mail;

import com.sun.spotx.yggdrasil.nodeevent.Event;

import java.util.Hashtable;

/**
 * Counts announcement events (ANNOUNCE) per sender address. The counts are never reset.
 */
public class AnnouncementMailDecisionMaker extends MailDecisionMaker{
    Hashtable<Long,Integer> hash = new Hashtable<Long,Integer>();
    public AnnouncementMailDecisionMaker() {
    }

    @Override
    public int getEventType() {
        return Event.ANNOUNCE;
    }

    public void handleNodeEvent(Event event) {
        Long spotAddy = event.getSender();
        Integer count = 1;
        if(hash.containsKey(spotAddy)){
            count = hash.get(spotAddy);
            count++;
            hash.put(spotAddy,count);
        }else{
            hash.put(spotAddy,count);
        }

        //every 10 times we see this, send a mail
        if((count%10)==0){
            super.sendMail("Spot won't be quiet","spot with address " + Long.toHexString(spotAddy) + " will not stop making anouncements. There have been "+count+" of them.");
        }
    }
}
