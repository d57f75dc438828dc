// Stand-in for the host's time conversions.
package com.melbevan.fdt.hmi.core.time;

public final class TimeConverter {

    private TimeConverter() {
    }

    public static double picoSecondsToMicroSeconds(long picoSeconds) {
        return picoSeconds / 1_000_000.0;
    }
}
