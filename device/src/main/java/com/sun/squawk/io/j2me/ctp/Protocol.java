package com.sun.squawk.io.j2me.ctp;

import com.sun.spot.io.j2me.ctp.CtpConnection;
import com.sun.squawk.io.ConnectionBase;

import java.io.IOException;

import javax.microedition.io.Connection;

public class Protocol extends ConnectionBase {

    private CtpConnection conn;

    /**
     * Open a connection for the URI passed. The URI has the schema
     * ctp://
     *
     * The remainder may start with "root" to make this node a root node,
     * and may end with ":" followed by a client id from 0 to 10.
     * The client id defaults to 0 and root defaults to false; both are optional.
     * 
     * @param protocolName A component of the URI containing the schema 
     * @param name The remainder of the URI after the schema
     * @param mode The mode is ignored
     * @param timeouts This is ignored
     * 
     * @throws IllegalArgumentException when the client ID supplied is not in the range 0 - 10
     * @return A connection after opening it.
     */
    public Connection open(String protocolName, String name, int mode, boolean timeouts) throws IOException {

        int clientId = 0;
        
        // Drops the first two characters, the "//" after the scheme, so "//root:3" becomes
        // "root:3".
        name = name.substring(2);
        int split = name.indexOf(":");
        // A trailing ":" with nothing after it keeps the default client id 0.
        if(split >= 0 && split != name.length() - 1)
        {
            // Text after the colon that is not an integer makes parseInt throw
            // NumberFormatException.
            clientId = Integer.parseInt(name.substring(split+1));
            if(clientId < 0 || clientId > 10)
            {
                throw new IllegalArgumentException("Cannot open " + name + ". ClientId is invalid");
            }
        }

        // Only the prefix is checked, so any remainder starting with "root" opens a root node.
        boolean isRoot = name.startsWith("root");
        
        conn = new CtpConnection(clientId, isRoot);
        return conn;
    }

    /**
     * Closes the underlying CTP connection
     */
    public void close() {
        conn.close();
    }
}
