/*
 * Stand-in (stubs/) for the device SDK's radio factory. Each process is one node:
 *   -Dspot.address=XXXX.XXXX.XXXX.XXXX  its IEEE address (default: made from the process id)
 *   -Dspot.host=true                    the desktop host with its base station
 * The receiver state is recorded only: the stand-in's radio always receives.
 */
package com.sun.spot.peripheral.radio;

import com.sun.spot.util.IEEEAddress;

public class RadioFactory {

    private static final IRadioPolicyManager policyManager = new IRadioPolicyManager() {
        private final long address = System.getProperty("spot.address") != null
                ? IEEEAddress.toLong(System.getProperty("spot.address"))
                : 0x0014000000000000L | ProcessHandle.current().pid();
        private boolean rxOn = false;

        public long getIEEEAddress() {
            return address;
        }

        public void setRxOn(boolean on) {
            rxOn = on;
        }

        public boolean isRadioReceiverOn() {
            return rxOn;
        }

        public short getPanId() {
            return 3;
        }

        public int getChannelNumber() {
            return 26;
        }
    };

    public static IRadioPolicyManager getRadioPolicyManager() {
        return policyManager;
    }

    public static boolean isRunningOnHost() {
        return Boolean.getBoolean("spot.host");
    }
}
