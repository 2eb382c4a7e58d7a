/*
 * Stand-in (stubs/) for the device's Spot singleton: its sleep manager and OTA command server.
 * There is no deep sleep here; the sleep manager records and prints what it is told.
 */
package com.sun.spot.peripheral;

import com.sun.spot.peripheral.ota.OTACommandServer;

public class Spot {

    private static final Spot instance = new Spot();
    private final SleepManager sleepManager = new SleepManager();

    public static Spot getInstance() {
        return instance;
    }

    public SleepManager getSleepManager() {
        return sleepManager;
    }

    public OTACommandServer getOTACommandServer() {
        return OTACommandServer.getInstance();
    }

    public static class SleepManager {
        private boolean deepSleepEnabled = true;

        public void enableDeepSleep() {
            deepSleepEnabled = true;
            System.out.println("[Spot] deep sleep enabled");
        }

        public void disableDeepSleep() {
            deepSleepEnabled = false;
            System.out.println("[Spot] deep sleep disabled");
        }

        public boolean isDeepSleepEnabled() {
            return deepSleepEnabled;
        }
    }
}
