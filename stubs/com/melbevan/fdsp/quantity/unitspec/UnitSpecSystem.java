// Stand-in for the unit specification's system of units: the fuel-economy units as javax.measure units.
package com.melbevan.fdsp.quantity.unitspec;

import javax.measure.Unit;

import tec.units.ri.unit.MetricPrefix;
import tec.units.ri.unit.Units;

/** The fuel-economy units, which tec.units does not define. */
public final class UnitSpecSystem {

    /** Litres per 100 km (a volume per length). */
    public static final Unit<?> Economy_L_100km = Units.LITRE.divide(MetricPrefix.KILO(Units.METRE).multiply(100));
    /** Miles per US gallon (a length per volume: the inverse dimension of L/100km). */
    public static final Unit<?> Economy_mi_galUS = Units.METRE.multiply(1609.344)
            .divide(Units.LITRE.multiply(3.785411784));

    private UnitSpecSystem() {
    }
}
