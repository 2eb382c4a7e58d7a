/*
 * Stand-in (stubs/) for the CLDC Connector: "scheme:rest" opens the class
 * com.sun.squawk.io.j2me.<scheme>.Protocol, as the device VM does, and hands it the rest.
 */
package javax.microedition.io;

import com.sun.squawk.io.ConnectionBase;

import java.io.IOException;

public class Connector {

    public static final int READ_WRITE = 3;

    public static Connection open(String name) throws IOException {
        int colon = name.indexOf(':');
        if (colon < 1) {
            throw new IllegalArgumentException("no scheme in " + name);
        }
        String scheme = name.substring(0, colon);
        ConnectionBase protocol;
        try {
            protocol = (ConnectionBase) Class.forName("com.sun.squawk.io.j2me." + scheme + ".Protocol")
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException("no protocol for " + scheme);
        }
        return protocol.open(scheme, name.substring(colon + 1), READ_WRITE, false);
    }
}
