package com.sun.squawk.io.j2me.ctp;

import javax.microedition.io.Connector;

import org.junit.Test;

public class ProtocolTest {

    @Test(expected = IllegalArgumentException.class)
    public void clientIdAboveTenIsRefused() throws Exception {
        Connector.open("ctp://:11");
    }

    @Test(expected = NumberFormatException.class)
    public void clientIdThatIsNoNumberIsRefused() throws Exception {
        Connector.open("ctp://root:x");
    }
}
