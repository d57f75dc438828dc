// Stand-in for the comms core plug-in: gives the manager that extends the device's wrapping sample timestamps.
package com.melbevan.etis.runtime.services.vehicle.comms.core.impl;

public final class CommsCoreImplPlugin {

    private static final TimestampOverflowManager TIMESTAMP_OVERFLOW_MANAGER = new TimestampOverflowManager();

    private CommsCoreImplPlugin() {
    }

    public static TimestampOverflowManager getTimestampOverflowManager() {
        return TIMESTAMP_OVERFLOW_MANAGER;
    }

    /** Extends the device's 32-bit microsecond timestamps across their overflow; reset for a new connection. */
    public static final class TimestampOverflowManager {

        private long overflows;
        private long lastRaw = -1;

        /** The raw 32-bit timestamp made monotonic: each wrap-around adds 2^32. */
        public synchronized long extend(long raw) {
            long value = raw & 0xFFFFFFFFL;
            if (lastRaw >= 0 && value < lastRaw) {
                overflows++;
            }
            lastRaw = value;
            return (overflows << 32) + value;
        }

        public synchronized void reset() {
            overflows = 0;
            lastRaw = -1;
        }
    }
}
