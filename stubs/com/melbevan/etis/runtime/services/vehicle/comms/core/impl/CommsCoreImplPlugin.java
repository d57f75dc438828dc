// Stand-in for the comms core plug-in: gives the manager that extends the device's wrapping sample timestamps.
package com.melbevan.etis.runtime.services.vehicle.comms.core.impl;

public final class CommsCoreImplPlugin {

    private static final TimestampOverflowManager TIMESTAMP_OVERFLOW_MANAGER = new TimestampOverflowManager();

    private CommsCoreImplPlugin() {
    }

    public static TimestampOverflowManager getTimestampOverflowManager() {
        return TIMESTAMP_OVERFLOW_MANAGER;
    }

    /**
     * Extends the device's 32-bit microsecond timestamps across their overflow; reset for a new connection. The
     * simulated vehicle's samples carry full timestamps, so there is nothing to reset.
     */
    public static final class TimestampOverflowManager {

        public void reset() {
        }
    }
}
