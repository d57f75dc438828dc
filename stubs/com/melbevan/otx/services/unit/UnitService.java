// Stand-in for the host's unit service: the user's unit for an MDX unit, by the user's unit system.
package com.melbevan.otx.services.unit;

import com.melbevan.etis.runtime.mdx.Units;
import com.melbevan.fdsp.quantity.unitspec.NoSuchUnitSpecElementException;
import com.melbevan.fdsp.quantity.unitspec.Unit;
import com.melbevan.fdsp.quantity.unitspec.impl.UnitSpecImpl;
import com.melbevan.otx.services.unit.exception.UnitServiceException;

import java.util.EnumMap;
import java.util.Map;

import standin.StandInHost;

/**
 * Gives the unit the user sees a value in: with imperial user units ({@code StandInHost.imperialUserUnits}) a metric
 * MDX unit becomes its imperial counterpart, with metric user units an imperial one becomes metric; any other unit
 * stays as it is.
 */
public class UnitService {

    private static final Map<Units, Units> IMPERIAL = new EnumMap<>(Units.class);
    private static final Map<Units, Units> METRIC = new EnumMap<>(Units.class);

    static {
        pair(Units.KILOMETRES_PER_HOUR, Units.MILES_PER_HOUR);
        pair(Units.METRES_PER_SECOND_SQUARED, Units.FEET_PER_SECOND_SQUARED);
        pair(Units.DEGREES_CELSIUS, Units.DEGREES_FAHRENHEIT);
        pair(Units.KILOPASCALS, Units.POUNDS_PER_SQUARE_INCH);
        pair(Units.KILOMETRES, Units.MILES);
        pair(Units.METRES, Units.FEET);
        pair(Units.LITRES, Units.GALLONS_US);
        pair(Units.LITRES_PER_100_KILOMETRES, Units.MILES_PER_GALLON_US);
        pair(Units.GRAMS_PER_SECOND, Units.POUNDS_PER_MINUTE);
        pair(Units.NEWTON_METRES, Units.POUND_FEET);
    }

    private static void pair(Units metric, Units imperial) {
        IMPERIAL.put(metric, imperial);
        METRIC.put(imperial, metric);
    }

    public UnitService() {
    }

    public Unit getEquivalentUserUnit(Units mdxUnit) throws UnitServiceException {
        if (mdxUnit == null) {
            throw new UnitServiceException("No MDX unit given");
        }
        Units userUnit = (StandInHost.imperialUserUnits ? IMPERIAL : METRIC).getOrDefault(mdxUnit, mdxUnit);
        try {
            return new UnitSpecImpl().getUnitFor(userUnit);
        } catch (NoSuchUnitSpecElementException e) {
            throw new UnitServiceException("No user unit for " + mdxUnit, e);
        }
    }
}
