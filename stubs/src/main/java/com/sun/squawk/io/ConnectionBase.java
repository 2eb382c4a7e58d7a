/*
 * Stand-in (stubs/) for the device VM's base class of connection protocols.
 */
package com.sun.squawk.io;

import java.io.IOException;

import javax.microedition.io.Connection;

public abstract class ConnectionBase implements Connection {

    public abstract Connection open(String protocol, String name, int mode, boolean timeouts) throws IOException;

    public void close() throws IOException {
    }
}
