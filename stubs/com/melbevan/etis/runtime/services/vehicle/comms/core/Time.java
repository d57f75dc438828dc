// Stand-in for the comms core's time span (an amount and its unit), used for periods such as tester present.
package com.melbevan.etis.runtime.services.vehicle.comms.core;

import java.util.concurrent.TimeUnit;

public final class Time {

    private final long value;
    private final TimeUnit unit;

    public Time(long value, TimeUnit unit) {
        this.value = value;
        this.unit = unit;
    }

    public long toMillis() {
        return unit.toMillis(value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Time && ((Time) other).toMillis() == toMillis();
    }

    @Override
    public int hashCode() {
        return Long.hashCode(toMillis());
    }

    @Override
    public String toString() {
        return value + " " + unit;
    }
}
