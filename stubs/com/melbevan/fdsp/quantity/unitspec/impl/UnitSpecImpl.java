// Stand-in for the unit specification: each MDX unit with its display name and its tec.units unit.
package com.melbevan.fdsp.quantity.unitspec.impl;

import com.melbevan.etis.runtime.mdx.Units;
import com.melbevan.fdsp.quantity.unitspec.NoSuchUnitSpecElementException;
import com.melbevan.fdsp.quantity.unitspec.Unit;
import com.melbevan.fdsp.quantity.unitspec.UnitSpec;
import com.melbevan.fdsp.quantity.unitspec.UnitSpecSystem;

import java.util.EnumMap;
import java.util.Map;

import tec.units.ri.AbstractUnit;
import tec.units.ri.unit.MetricPrefix;

/** The units of the MDX {@link Units}, with real tec.units units so that values convert. */
public class UnitSpecImpl implements UnitSpec {

    private static final Map<Units, javax.measure.Unit<?>> JAVA_UNITS = new EnumMap<>(Units.class);

    static {
        javax.measure.Unit<?> foot = tec.units.ri.unit.Units.METRE.multiply(0.3048);
        javax.measure.Unit<?> second = tec.units.ri.unit.Units.SECOND;
        JAVA_UNITS.put(Units.UNDEFINED, AbstractUnit.ONE);
        JAVA_UNITS.put(Units.PERCENT, tec.units.ri.unit.Units.PERCENT);
        JAVA_UNITS.put(Units.KILOMETRES_PER_HOUR, tec.units.ri.unit.Units.KILOMETRE_PER_HOUR);
        JAVA_UNITS.put(Units.MILES_PER_HOUR,
                tec.units.ri.unit.Units.METRE.multiply(1609.344).divide(tec.units.ri.unit.Units.HOUR));
        JAVA_UNITS.put(Units.METRES_PER_SECOND_SQUARED, tec.units.ri.unit.Units.METRE_PER_SQUARE_SECOND);
        JAVA_UNITS.put(Units.FEET_PER_SECOND_SQUARED, foot.divide(second).divide(second));
        JAVA_UNITS.put(Units.REVOLUTIONS_PER_MINUTE, AbstractUnit.ONE.divide(tec.units.ri.unit.Units.MINUTE));
        JAVA_UNITS.put(Units.DEGREES_CELSIUS, tec.units.ri.unit.Units.CELSIUS);
        JAVA_UNITS.put(Units.DEGREES_FAHRENHEIT, tec.units.ri.unit.Units.KELVIN.multiply(5.0 / 9.0).shift(459.67));
        JAVA_UNITS.put(Units.VOLTS, tec.units.ri.unit.Units.VOLT);
        JAVA_UNITS.put(Units.MILLIVOLTS, MetricPrefix.MILLI(tec.units.ri.unit.Units.VOLT));
        JAVA_UNITS.put(Units.AMPERES, tec.units.ri.unit.Units.AMPERE);
        JAVA_UNITS.put(Units.MILLIAMPERES, MetricPrefix.MILLI(tec.units.ri.unit.Units.AMPERE));
        JAVA_UNITS.put(Units.OHMS, tec.units.ri.unit.Units.OHM);
        JAVA_UNITS.put(Units.KILOPASCALS, MetricPrefix.KILO(tec.units.ri.unit.Units.PASCAL));
        JAVA_UNITS.put(Units.POUNDS_PER_SQUARE_INCH, tec.units.ri.unit.Units.PASCAL.multiply(6894.757293168));
        JAVA_UNITS.put(Units.SECONDS, second);
        JAVA_UNITS.put(Units.MILLISECONDS, MetricPrefix.MILLI(tec.units.ri.unit.Units.SECOND));
        JAVA_UNITS.put(Units.KILOMETRES, MetricPrefix.KILO(tec.units.ri.unit.Units.METRE));
        JAVA_UNITS.put(Units.MILES, tec.units.ri.unit.Units.METRE.multiply(1609.344));
        JAVA_UNITS.put(Units.METRES, tec.units.ri.unit.Units.METRE);
        JAVA_UNITS.put(Units.FEET, foot);
        JAVA_UNITS.put(Units.LITRES, tec.units.ri.unit.Units.LITRE);
        JAVA_UNITS.put(Units.GALLONS_US, tec.units.ri.unit.Units.LITRE.multiply(3.785411784));
        JAVA_UNITS.put(Units.LITRES_PER_100_KILOMETRES, UnitSpecSystem.Economy_L_100km);
        JAVA_UNITS.put(Units.MILES_PER_GALLON_US, UnitSpecSystem.Economy_mi_galUS);
        JAVA_UNITS.put(Units.GRAMS_PER_SECOND, tec.units.ri.unit.Units.GRAM.divide(second));
        JAVA_UNITS.put(Units.POUNDS_PER_MINUTE,
                tec.units.ri.unit.Units.KILOGRAM.multiply(0.45359237).divide(tec.units.ri.unit.Units.MINUTE));
        JAVA_UNITS.put(Units.NEWTON_METRES, tec.units.ri.unit.Units.NEWTON.multiply(tec.units.ri.unit.Units.METRE));
        JAVA_UNITS.put(Units.POUND_FEET, tec.units.ri.unit.Units.NEWTON.multiply(4.4482216152605).multiply(foot));
        JAVA_UNITS.put(Units.DEGREES, tec.units.ri.unit.Units.RADIAN.multiply(Math.PI / 180));
    }

    public UnitSpecImpl() {
    }

    @Override
    public Unit getUnitFor(Units mdxUnit) throws NoSuchUnitSpecElementException {
        javax.measure.Unit<?> javaUnit = mdxUnit == null ? null : JAVA_UNITS.get(mdxUnit);
        if (javaUnit == null) {
            throw new NoSuchUnitSpecElementException("No unit in the unit specification for " + mdxUnit);
        }
        String displayName = mdxUnit == Units.UNDEFINED ? mdxUnit.getName() : mdxUnit.getLiteral();
        return new Unit(mdxUnit, displayName, javaUnit);
    }
}
