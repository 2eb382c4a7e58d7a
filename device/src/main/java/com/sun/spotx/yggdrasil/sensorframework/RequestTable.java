package com.sun.spotx.yggdrasil.sensorframework;

import com.sun.spot.util.IEEEAddress;
import com.sun.spotx.yggdrasil.logging.LogLevel;
import com.sun.spotx.yggdrasil.logging.Logger;
import com.sun.spotx.yggdrasil.logging.LoggerFactory;
import com.sun.spotx.yggdrasil.nodeevent.Request;
import com.sun.spotx.yggdrasil.taskmanager.AbsolutePeriodTask;
import com.sun.spotx.yggdrasil.taskmanager.TaskManager;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class RequestTable {

    private static RequestTable singleton = null;
    /**
     * A new lock starts at this count. With 1, the first cleaner run decrements it to 0 and the
     * second removes it, so a lock lasts one to two cleaner periods.
     */
    private static final int cycles = 1;
    /**
     * Keeps track of all the request that have been queued up based on
     * the address they were sent to
     *
     * Key is the addy
     * Value is the cycles for which they will be locked
     */
    Hashtable entries = new Hashtable();
    private Logger logger = LoggerFactory.createLogger("RequestTable");

    private RequestTable() {
        init();
    }

    public static void initialize() {
        getInstance();
    }

    /**
     * The first call builds the table and registers its cleaner task; later calls return the same
     * instance.
     */
    public static RequestTable getInstance() {
        if (singleton == null) {
            singleton = new RequestTable();
        }
        return singleton;
    }

    /**
     * Initialize the table and register the tasks w/ the TaskManager
     */
    private void init() {
        startCleaner();
    }

    /**
     * Make a request event and send it on the radio
     * @param addy Address to send the request to
     * @param type Request Type
     */
    public void request(String addy, int type) {
        // locked() also records the lock, so a repeat request for the same addy is dropped without
        // a log until the cleaner unlocks it.
        if (!locked(addy)) {
            Request req = new Request(type);
            // If packing throws, the trace is printed and the request is still sent.
            try {
                req.setTimestamp();
                req.setDestination(IEEEAddress.toLong(addy));
                req.pack();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            SensorFramework.getInstance().send(req);
            logger.log("Request type: " + type + " sent to: " +
                    addy, LogLevel.DEBUG);
        }



    }

    /**
     * Check to see if a request has already been made for a specific node.
     * If a request has already been made, return true
     * @param addy Address to check for a lock
     * @return True if locked, false if !locked
     */
    private boolean locked(String addy) {

        // Keys are compared with equals, so the address strings must match exactly, including case
        // and separators.
        Enumeration theEnum = entries.keys();
        while (theEnum.hasMoreElements()) {
            String key = (String) theEnum.nextElement();
            if (key.equals(addy)) {
                return true;
            }
        }
        // Reaching here means the addy was unlocked; it is locked now so the caller can send.
        entries.put(addy, new Integer(cycles));
        return false;
    }

    /**
     * Unlock an address, allowing new requests to be made for the addy
     * @param addy Addressed to be unlocked
     */
    private void unLock(String addy) {
        entries.remove(addy);
    }

    /**
     * Start the cleaner task which will go through all the entries and remove
     * the locks if the number of cycles has passed.  The number of cycles
     * is defined at the class level
     */
    private void startCleaner() {

        TaskManager.getInstance().registerTask(new RequestCleaner(this));
    }

    /**
     * Periodically check to see if any of the entries in the table are ready to
     * be cleared
     */
    private static class RequestCleaner extends AbsolutePeriodTask {

        private final RequestTable table;

        private RequestCleaner(RequestTable table) {

            // First run at hour 12, minute 1; the period comes from deflator_interval, and
            // parseInt throws if that property is not a number.
            super("request_cleaner", 12, 1,
                    Integer.parseInt(SensorFramework.getProperty(
                    "deflator_interval")));
            this.table = table;
        }

        /**
         * Go through the entries and decrement the cycles for each entry
         * if there are zero cycles left, unlock the entry
         */
        private void checkEntries() {

            Enumeration keys = this.table.entries.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                Integer value = (Integer) this.table.entries.get(key);
                int x = value.intValue();
                // An entry is removed only after it has been seen at 0, never in the same run that
                // decremented it.
                if (x == 0) {
                    this.table.unLock(key);
                    this.table.logger.log("Unlocked Entry: " + key,
                            LogLevel.DEBUG);
                    continue;
                }
                x--;
                this.table.entries.put(key, new Integer(x));

            }

        }

        /**
         * Check the entries on each execution
         */
        public void performTask() {

            this.table.logger.log("Checking Entries", LogLevel.DEBUG);
            checkEntries();

        }
    }
}
