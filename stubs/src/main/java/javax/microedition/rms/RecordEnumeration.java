/*
 * Stand-in (stubs/) for the MIDP record enumeration.
 */
package javax.microedition.rms;

public interface RecordEnumeration {
    public int nextRecordId() throws InvalidRecordIDException;
    public boolean hasNextElement();
    public void reset();
    public void destroy();
}
