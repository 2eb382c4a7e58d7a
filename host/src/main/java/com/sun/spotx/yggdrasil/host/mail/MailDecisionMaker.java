/*
 * Base for listeners that send mail when an event they watch arrives: a subclass names its event
 * type and calls sendMail, which passes the current addresses to the shared PostOffice. The
 * address holder is created on the first registerRecipient, so that call must come first.
 */
package com.sun.spotx.yggdrasil.host.mail;

import com.sun.spotx.yggdrasil.nodeevent.EventListener;

import javax.mail.internet.AddressException;

abstract public class MailDecisionMaker implements EventListener{

    private RecipiantHolder recipiants = null;

    public void registerRecipient(String emailAddress){
        if(recipiants == null){
            recipiants = new RecipiantHolder();
        }
        // An address that InternetAddress rejects is printed and not added.
        try {
            recipiants.add(emailAddress);
        } catch (AddressException ex) {
            ex.printStackTrace();
        }
    }

    public void deregisterRecipient(String emailAddress){
        recipiants.remove(emailAddress);
    }

    public void setDoneRegistering(boolean done){
        // True lets the holder's next getContents shrink its array in place.
        recipiants.setTrimOnNextGetContents(done);
    }

    abstract public int getEventType();

    protected void sendMail(String subject,String bodyText){
        PostOffice.getInstance().sendMail(recipiants.getContents(), subject,bodyText);
    }

}
