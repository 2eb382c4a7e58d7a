/*
 * Shared sender of plain-text mail through JavaMail. The single instance sets up one session and
 * sender address once, in init. Each sendMail call then builds a message with the given
 * recipients, subject and body and sends it, printing any failure rather than throwing it.
 */
package com.sun.spotx.yggdrasil.host.mail;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class PostOffice {

    private static final String SMTP_ADDRESS = "";
    private static final String FROM_ADDRESS = "";
    private InternetAddress fromAddress;
    private Session session = null;
    private RecipiantHolder[] allRecipiants;
    private static PostOffice singleton = null;

    private PostOffice(){
       init();
    }

    /**
     * Synchronized so that threads racing on the first call cannot build two instances.
     */
    public static synchronized PostOffice getInstance(){
        if(singleton == null){
            singleton = new PostOffice();
        }
        return singleton;
    }

    private void init(){

        // These are the live JVM system properties, so the SMTP host set here is visible to the
        // whole process.
        Properties props = System.getProperties();
        // -- Point a new mail session at the SMTP host --
        props.put("mail.smtp.host",SMTP_ADDRESS);
        session = Session.getInstance(props,null);
         // -- Set the FROM field --
        try {
            fromAddress = new InternetAddress(FROM_ADDRESS);
        } catch (AddressException ex) {
            ex.printStackTrace();
        }

        allRecipiants = new RecipiantHolder[255];
        for(int i = 0 ; i < allRecipiants.length ; i++){
            allRecipiants[i] = new RecipiantHolder();
        }
       
    }


    /**
     * Callers get no result or exception; a bad address or failed send only prints a stack trace.
     */
    public void sendMail(InternetAddress[] recipients,String subject,String bodyText){
        Message msg = new MimeMessage(session);
        
        // -- Set the sender, recipients, subject and body text --
        try {
            msg.setFrom(fromAddress);
            msg.setRecipients(Message.RecipientType.TO,recipients);
            msg.setSubject(subject);
            msg.setText(bodyText);

            msg.setSentDate(new Date());

            // -- Send the message --
            Transport.send(msg);
        } catch (AddressException ex) {
            ex.printStackTrace();
        }catch (MessagingException ex){
            ex.printStackTrace();
        }
        
    }


}
