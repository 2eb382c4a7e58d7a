/*
 * Stand-in (stubs/) for the MIDP record store exception of the same name.
 */
package javax.microedition.rms;

public class RecordStoreNotOpenException extends RecordStoreException {
    public RecordStoreNotOpenException(String message) {
        super(message);
    }
}
