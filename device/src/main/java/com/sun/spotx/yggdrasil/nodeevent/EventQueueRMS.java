/*
 * An event queue kept in a record store, so queued events persist on the device. put serializes
 * each event into a new record. get deletes the record it returned on the previous call, then
 * reads the lowest-id record and rebuilds it as a GenericEvent, leaving that record stored until
 * the next get. unget just cancels the pending delete, so the same record comes back next time.
 * isEmpty allows for the record held this way.
 */
package com.sun.spotx.yggdrasil.nodeevent;

import com.sun.spotx.yggdrasil.logging.LogLevel;
import com.sun.spotx.yggdrasil.logging.Logger;
import com.sun.spotx.yggdrasil.logging.LoggerFactory;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class EventQueueRMS implements EventQueue
{

    boolean debug = true;
    private RecordStore recordStore = null;
    private String rMSName = "eventQueueRMS";
    private static final int PACKET_SIZE = 1260;
    private int byte_count = 0;
    /**
     * True while the record last returned by get is still stored under id previous, waiting to be
     * deleted on the next get.
     */
    private boolean isQueued = false;
    private int current;
    private int previous;
    private RecordEnumeration recordEnumeration;
    private Logger logger;

    public EventQueueRMS()
    {
        super();
        init();
    }

    public EventQueueRMS(String name)
    {
        rMSName = name;
        init();
    }

    protected void init()
    {
        logger = LoggerFactory.createLogger( "EventQueueRMS" );
        try
        {
            recordStore = RecordStore.openRecordStore(rMSName, true );
            // keepUpdated is true, so the enumeration sees records added or deleted later without
            // being rebuilt.
            recordEnumeration = recordStore.enumerateRecords(null , null , true);
        }
        catch (RecordStoreException rse)
        {
            logger.log("RecordStoreException : openning or creating rms : " + rMSName , LogLevel.ERROR);
        }
    }
    
    public synchronized void clear()
    {
        try
        {
            // The store is closed before it is deleted, because deleting an open record store
            // fails; it is then recreated empty with a fresh enumeration.
            recordStore.closeRecordStore();
            RecordStore.deleteRecordStore(rMSName);
            logger.log("Deleted Record Store: " + rMSName, LogLevel.DEBUG);
            recordStore = RecordStore.openRecordStore(rMSName, true);
            recordEnumeration = recordStore.enumerateRecords(null, null, true);
            isQueued = false;
        }
        catch (RecordStoreException rse)
        {
            logger.log("Could not delete Record Store: " + rMSName, LogLevel.ERROR);
        }
    }

    public synchronized void put(Event evt)
    {
        try
        {
            byte[] bytes = evt.serialize();
            recordStore.addRecord(bytes, 0, bytes.length);
            // getSize is the size in bytes of the whole store, not just of the event bytes.
            byte_count = recordStore.getSize();
            logger.log("put(e) : rms byte_count : " + byte_count, LogLevel.DEBUG);
            logger.log("put(e) : recordStore.getSizeAvailable() : " + recordStore.getSizeAvailable(), LogLevel.DEBUG);
        }
        catch (RecordStoreException rse)
        {
            logger.log("RecordStoreException : trying to add event to rms", LogLevel.ERROR);
        }
    }

    public synchronized Event get()
    {
        Event e = null;
        try
        {
            if (isQueued)
            {
                // Deleting here, rather than when the event was returned, keeps it stored until
                // the caller asks for the next one or calls unget.
                recordStore.deleteRecord(previous);
                isQueued = false;
            }
            // Starts from the first record each time. With no comparator, RMS gives no fixed
            // order, but record ids rise as records are added, so the lowest id is the oldest.
            recordEnumeration.reset();
            // Throws InvalidRecordIDException when no records remain, which leads to the NULL
            // event below.
            current = recordEnumeration.nextRecordId();
            while (recordEnumeration.hasNextElement())
            {
                current = Math.min(current, recordEnumeration.nextRecordId());
            }
            logger.log("get() : current id : " + current, LogLevel.DEBUG);
            byte[] bytes = recordStore.getRecord(current);
            logger.log("ID" + current + " Size of Byte " + bytes.length, LogLevel.DEBUG);
            // Decoded as a GenericEvent whatever its original subclass; the subclass's payload
            // bytes are kept and can be unpacked by wrapping the event, for example in
            // Configuration(Event).
            e = new GenericEvent(bytes);
            isQueued = true;
            previous = current;
            byte_count = recordStore.getSize();
            logger.log("get() : rms byte_count : " + byte_count, LogLevel.DEBUG);
        }
        catch (RecordStoreNotOpenException ex)
        {
            ex.printStackTrace();
        }
        catch (InvalidRecordIDException ex)
        {
            // Reached when the store has no records, so the caller gets a NULL-type event rather
            // than null; other store errors return null.
            logger.log("creating NULL event", LogLevel.ERROR);
            e = new GenericEvent(Event.NULL);
        }
        catch (RecordStoreException ex)
        {
            ex.printStackTrace();
        }
            return e;
    }

    public synchronized void unget(Event evt)
    {
            isQueued = false;
    }

    public int getExpectedPacketCount()
    {
        // The same rounding as the heap queue, with 1260-byte packets: 3000 bytes gives 2 + 1 = 3.
        return (byte_count / PACKET_SIZE) + (byte_count % PACKET_SIZE > 1 ? 1 : 0);
    }

    public synchronized boolean isEmpty()
    {
        try
        {
            logger.log("checking empty : " + recordStore.getNumRecords() + " [isQueued:" + (isQueued ? "T" : "F") + "]", LogLevel.DEBUG);
            // A store holding one record counts as empty while that record is the one already
            // handed out by get.
            return (recordStore.getNumRecords() == (isQueued ? 1 : 0));
        }
        catch (RecordStoreNotOpenException ex)
        {
            logger.log("RecordStoreNotOpenException : ", LogLevel.ERROR);
            return true;
        }
    }

    public void close() throws RecordStoreNotOpenException, RecordStoreException
    {
        // An empty store is deleted on close; otherwise it is kept for the next open.
        if (recordStore.getNumRecords() == 0)
        {
            recordStore.closeRecordStore();
            RecordStore.deleteRecordStore(rMSName);
        }
        else
        {
            recordStore.closeRecordStore();
        }
        recordEnumeration.destroy();
    }
}
