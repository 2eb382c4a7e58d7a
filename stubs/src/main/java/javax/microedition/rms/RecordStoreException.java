/*
 * Stand-in (stubs/) for the MIDP record store exception of the same name.
 */
package javax.microedition.rms;

public class RecordStoreException extends Exception {
    public RecordStoreException(String message) {
        super(message);
    }
}
