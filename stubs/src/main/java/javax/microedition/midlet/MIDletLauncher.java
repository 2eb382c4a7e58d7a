/*
 * Stand-in (stubs/) for the device VM's part in running an application: it creates the MIDlet
 * class it is named and calls startApp.
 *
 *   java -Dspot.address=XXXX.XXXX.XXXX.XXXX -cp ... javax.microedition.midlet.MIDletLauncher CLASS
 */
package javax.microedition.midlet;

public class MIDletLauncher {

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: MIDletLauncher MIDLET_CLASS");
            System.exit(2);
        }
        MIDlet midlet = (MIDlet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        midlet.startApp();
    }
}
