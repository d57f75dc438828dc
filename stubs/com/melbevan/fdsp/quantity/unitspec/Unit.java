// Stand-in for the unit specification's unit: an MDX unit with its display name and its javax.measure unit.
package com.melbevan.fdsp.quantity.unitspec;

import com.melbevan.etis.runtime.mdx.Units;

/** A unit of the unit specification. */
public class Unit {

    private final Units mdxUnit;
    private final String displayName;
    @SuppressWarnings("rawtypes")
    private final javax.measure.Unit javaUnit;

    @SuppressWarnings("rawtypes")
    public Unit(Units mdxUnit, String displayName, javax.measure.Unit javaUnit) {
        this.mdxUnit = mdxUnit;
        this.displayName = displayName;
        this.javaUnit = javaUnit;
    }

    /** The text shown for the unit, e.g. "mph". */
    public String getDisplayName() {
        return displayName;
    }

    /** The javax.measure (tec.units) unit that converts values. */
    @SuppressWarnings("rawtypes")
    public javax.measure.Unit getJavaUnit() {
        return javaUnit;
    }

    public Units getMdxUnit() throws NoSuchUnitSpecElementException {
        if (mdxUnit == null) {
            throw new NoSuchUnitSpecElementException("No MDX unit for " + displayName);
        }
        return mdxUnit;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
