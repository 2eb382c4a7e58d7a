package com.sun.spotx.yggdrasil.nodeevent.proxies;

import com.sun.spot.io.j2me.radiostream.RadiostreamConnection;
import com.sun.spotx.yggdrasil.nodeevent.Event;
import com.sun.spotx.yggdrasil.nodeevent.EventListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Forwards each event's raw data over a radiostream to the remote address.
 */
public class StreamListener implements EventListener {
    
    StreamConnection conn = null;
    InputStream in = null;
    OutputStream out = null;
    String address = null;
    
    public static final int STREAM_PORT = 33;
    
    /**
     * Initialize with the address of the remote service
     */
    public StreamListener(String namespace) {
        // Port 33 on the given address. If opening fails, the streams stay null.
        initConnection(namespace, STREAM_PORT);
    }
    
    private void initConnection(String addr, int port) {
        
        // Any previous connection is closed first, ignoring errors, before a new one is opened.
        if (conn != null) {
            try {
                conn.close();
            } catch (IOException e) {} /* safe to ignore.. */
            conn = null;
        }
        try {
            conn = (StreamConnection) Connector.open
            ("radiostream://" + addr + ":" + port);
            /* stream operations time out after 5 seconds */
            ((RadiostreamConnection)conn).setTimeout(5000);
            in = conn.openInputStream();
            out = conn.openOutputStream();
            
            address = addr;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * On write failure the streams and address are cleared, but conn is kept. Without an output
     * stream the event is dropped.
     */
    public void handleNodeEvent(Event evt) {
        if (out == null) {
            return;
        }
        try {
            out.write(evt.getDataCopy());
            out.flush();
        } catch (IOException e) {
            in = null;
            out = null;
            address = null;
            e.printStackTrace();
        }
        
    }
    
    public OutputStream getOutput() {
        return out;
    }
    
    public InputStream getInput() {
        return in;
    }
    
    /**
     * Streams already cleared are skipped; any other failure is only printed. conn is cleared
     * either way.
     */
    public void close() {
        try {
            if (in != null) in.close();
            if (out != null) out.close();
            conn.close();
        } catch (Exception e) {
            System.out.println("stream connection already closed?");
        }
        conn = null;
    }
    
}
