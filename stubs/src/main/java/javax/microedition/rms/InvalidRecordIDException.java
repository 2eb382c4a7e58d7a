/*
 * Stand-in (stubs/) for the MIDP record store exception of the same name.
 */
package javax.microedition.rms;

public class InvalidRecordIDException extends RecordStoreException {
    public InvalidRecordIDException(String message) {
        super(message);
    }
}
