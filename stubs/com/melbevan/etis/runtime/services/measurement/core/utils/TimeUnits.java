// Stand-in for the ETIS measurement runtime's time units (javax.measure).
package com.melbevan.etis.runtime.services.measurement.core.utils;

import javax.measure.Unit;
import javax.measure.quantity.Time;

import tec.units.ri.unit.MetricPrefix;
import tec.units.ri.unit.Units;

public final class TimeUnits {

    /** Picoseconds. */
    public static final Unit<Time> Time_ps = MetricPrefix.PICO(Units.SECOND);

    private TimeUnits() {
    }
}
