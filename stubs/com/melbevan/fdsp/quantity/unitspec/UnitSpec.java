// Stand-in for the unit specification: the unit (with its javax.measure unit) for each MDX unit.
package com.melbevan.fdsp.quantity.unitspec;

import com.melbevan.etis.runtime.mdx.Units;

public interface UnitSpec {

    Unit getUnitFor(Units mdxUnit) throws NoSuchUnitSpecElementException;
}
