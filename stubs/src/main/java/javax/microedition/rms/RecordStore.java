/*
 * Stand-in (stubs/) for the MIDP record store: record stores live in memory, one per name, per
 * process. Record ids start at 1 and enumerations run in id order.
 */
package javax.microedition.rms;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

public class RecordStore {

    private static final Hashtable stores = new Hashtable();
    private static final int CAPACITY = 512 * 1024;

    private final String name;
    private final TreeMap records = new TreeMap();
    private int nextId = 1;
    private boolean open;

    private RecordStore(String name) {
        this.name = name;
    }

    public static synchronized RecordStore openRecordStore(String name, boolean create) throws RecordStoreException {
        RecordStore store = (RecordStore) stores.get(name);
        if (store == null) {
            if (!create) {
                // MIDP throws RecordStoreNotFoundException here and in deleteRecordStore; this
                // stub throws the base class.
                throw new RecordStoreException("no record store " + name);
            }
            store = new RecordStore(name);
            stores.put(name, store);
        }
        // A flag rather than MIDP's open count: one closeRecordStore closes the store however many
        // times it was opened.
        store.open = true;
        return store;
    }

    public static synchronized void deleteRecordStore(String name) throws RecordStoreException {
        RecordStore store = (RecordStore) stores.get(name);
        if (store == null) {
            throw new RecordStoreException("no record store " + name);
        }
        if (store.open) {
            throw new RecordStoreException("record store " + name + " is open");
        }
        stores.remove(name);
    }

    public synchronized void closeRecordStore() throws RecordStoreException {
        checkOpen();
        open = false;
    }

    public synchronized int addRecord(byte[] data, int offset, int length) throws RecordStoreException {
        checkOpen();
        if (getSize() + length > CAPACITY) {
            throw new RecordStoreException("record store " + name + " is full");
        }
        byte[] record = new byte[length];
        // Null data fails here even when length is 0, which MIDP allows for an empty record.
        System.arraycopy(data, offset, record, 0, length);
        records.put(Integer.valueOf(nextId), record);
        return nextId++;
    }

    public synchronized byte[] getRecord(int id) throws RecordStoreException {
        // An empty record gives an empty array, where MIDP returns null.
        return (byte[]) find(id).clone();
    }

    public synchronized void deleteRecord(int id) throws RecordStoreException {
        find(id);
        records.remove(Integer.valueOf(id));
    }

    public synchronized int getNumRecords() throws RecordStoreNotOpenException {
        checkOpen();
        return records.size();
    }

    /**
     * Counts record bytes only, while MIDP also counts the store's own overhead.
     */
    public synchronized int getSize() throws RecordStoreNotOpenException {
        checkOpen();
        int size = 0;
        for (Iterator it = records.values().iterator(); it.hasNext();) {
            size += ((byte[]) it.next()).length;
        }
        return size;
    }

    public synchronized int getSizeAvailable() throws RecordStoreNotOpenException {
        return CAPACITY - getSize();
    }

    /**
     * Filter and comparator are not supported (the project passes null for both); the
     * enumeration always sees the records as they are now.
     */
    public RecordEnumeration enumerateRecords(Object filter, Object comparator, boolean keepUpdated)
            throws RecordStoreNotOpenException {
        checkOpen();
        return new RecordEnumeration() {
            private int last = 0;

            public int nextRecordId() throws InvalidRecordIDException {
                synchronized (RecordStore.this) {
                    Object next = records.higherKey(Integer.valueOf(last));
                    if (next == null) {
                        throw new InvalidRecordIDException("no more records");
                    }
                    last = ((Integer) next).intValue();
                    return last;
                }
            }

            public boolean hasNextElement() {
                synchronized (RecordStore.this) {
                    return records.higherKey(Integer.valueOf(last)) != null;
                }
            }

            public void reset() {
                last = 0;
            }

            public void destroy() {
            }
        };
    }

    private byte[] find(int id) throws RecordStoreException {
        checkOpen();
        byte[] record = (byte[]) records.get(Integer.valueOf(id));
        if (record == null) {
            throw new InvalidRecordIDException("no record " + id);
        }
        return record;
    }

    private void checkOpen() throws RecordStoreNotOpenException {
        if (!open) {
            throw new RecordStoreNotOpenException("record store " + name + " is not open");
        }
    }
}
