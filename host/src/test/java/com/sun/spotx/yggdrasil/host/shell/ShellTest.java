/*
 * Starts the host Shell and a framework node in their own JVMs on a shared temporary air folder.
 * The node's clock runs two years behind. Tests run in name order because each relies on the host
 * and node state the earlier ones left. That order is announce and list, meta, notify, data and
 * ack, and the time set. The host then gets invalid input and help and exits with status 0. The
 * last test starts a second host and ends it by closing its standard input.
 */
package com.sun.spotx.yggdrasil.host.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.spotx.yggdrasil.example.NodeApplication;
import com.sun.spotx.yggdrasil.nodeevent.Configuration;
import com.sun.spotx.yggdrasil.timesync.GlobalTime;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.microedition.midlet.MIDletStateChangeException;

import org.evleto.NodeProcess;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The host program and a framework node, each a JVM of its own; the test types the shell's
 * commands and reads what both print.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShellTest {

    private static final String HOST = "0000.0000.0000.00AA";
    private static final String NODE = "0000.0000.0000.0011";
    /**
     * Shared by all tests, set once in startHostAndNode and stopped in stop.
     */
    private static NodeProcess host;
    private static NodeProcess node;

    /** The example node, started with its clock two years behind. */
    public static class LaggingNode extends NodeApplication {
        protected void startApp() throws MIDletStateChangeException {
            // 2 * 365 * 24 * 3600 is 63,072,000, which fits an int. The trailing 1000L makes the
            // last product a long, 63,072,000,000 ms, where an int would overflow.
            GlobalTime.setGlobalTimeBase(System.currentTimeMillis() - 2 * 365 * 24 * 3600 * 1000L);
            super.startApp();
        }
    }

    @BeforeClass
    public static void startHostAndNode() throws Exception {
        File air = Files.createTempDirectory("air").toFile();
        host = new NodeProcess(air, HOST, new String[] {"spot.host=true"}, Shell.class.getName());
        node = new NodeProcess(air, NODE, new String[0], "javax.microedition.midlet.MIDletLauncher",
                LaggingNode.class.getName());
        // Commands typed before this prompt could be missed, so every test starts after it.
        host.await("Please press ENTER", 30);
    }

    @AfterClass
    public static void stop() {
        // By then the first host has exited in f_helpThenExit; destroying it again has no effect.
        host.stop();
        node.stop();
    }

    /**
     * A limit of -1 keeps trailing empty strings, so an occurrence at the very end still counts.
     * For example, "xAx" split on "x" gives ["", "A", ""], which counts 2. Pattern.quote makes the
     * text literal.
     */
    private static int count(String text, String in) {
        return in.split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    @Test(timeout = 90000)
    public void a_announceRegistersTheNode() throws Exception {
        host.type("announce");
        node.await("REGISTERING new sink address " + HOST, 60);
        host.await("REGISTERING new node address " + NODE, 30);
        host.type("ls");
        host.await("Regisered Clients: 1\n" + NODE + "\n", 10);
    }

    @Test(timeout = 90000)
    public void b_metaRegistersTheNodesSensor() throws Exception {
        host.type("meta " + NODE);
        host.await("Registered new sensor : Yggdrasil Health", 60);
    }

    @Test(timeout = 90000)
    public void c_notifySetsTheNodeClock() throws Exception {
        // Occurrences are counted before typing, so only a line printed after notify ends the
        // wait. There is no limit but the test timeout.
        int before = count("GLOBAL TIME CHANGED", node.output());
        host.type("notify " + NODE);
        while (count("GLOBAL TIME CHANGED", node.output()) == before) {
            Thread.sleep(200);
        }
    }

    @Test(timeout = 90000)
    public void d_nodeDataIsShownAndAcked() throws Exception {
        host.await("[PPrint] Unexpected Data Event : ", 60);
        host.await("sending ack for ", 10);
    }

    @Test(timeout = 90000)
    public void e_laggingNodeTakesTheTimeSetOfTimeMinder() throws Exception {
        // The expected configuration type is Configuration.TIME + 1, as it is printed by the node.
        node.await("Got CONFIGURATION EVENT from : " + HOST + " type : " + (Configuration.TIME + 1), 60);
    }

    @Test(timeout = 90000)
    public void f_helpThenExit() throws Exception {
        // A line of many words and a meta with a bad address must leave the shell running, as the
        // later help replies prove.
        host.type("a b c d e f g h i j k l");
        host.type("meta zz");
        host.await("Not an address: zz", 10);
        host.type("help");
        host.await("Commands: HELP, LS, ERROR", 10);
        host.type("help LS");
        host.await("Lists the IEEE Address' of the SPOTS", 10);
        host.type("help FOO");
        host.await("Unkown command: FOO", 10);
        // An empty line must not end the shell; only exit does.
        host.type("");
        host.type("exit");
        host.await("Goodbye", 10);
        assertTrue(host.process().waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, host.process().exitValue());
    }

    @Test(timeout = 90000)
    public void g_endOfInputEndsTheHost() throws Exception {
        // The first host has exited by now. This one reuses the HOST address on a fresh air folder
        // so it meets no entries from earlier.
        NodeProcess other = new NodeProcess(Files.createTempDirectory("air").toFile(), HOST,
                new String[] {"spot.host=true"}, Shell.class.getName());
        try {
            other.await("Please press ENTER", 30);
            // Closing standard input gives the shell end of input, which must make it exit within
            // 20 seconds.
            other.process().getOutputStream().close();
            assertTrue(other.process().waitFor(20, TimeUnit.SECONDS));
        } finally {
            other.stop();
        }
    }
}
