/*
 * Stand-in (stubs/) for the MIDP application base class; MIDletLauncher starts one.
 */
package javax.microedition.midlet;

public abstract class MIDlet {

    protected abstract void startApp() throws MIDletStateChangeException;

    protected abstract void pauseApp();

    protected abstract void destroyApp(boolean unconditional) throws MIDletStateChangeException;
}
