// Stand-in for the host's command that gives the user's unit for an MDX unit (through the unit service).
package com.melbevan.otx.services.unit.command;

import com.melbevan.etis.runtime.mdx.Units;
import com.melbevan.fdsp.quantity.unitspec.Unit;
import com.melbevan.otx.command.Command;
import com.melbevan.otx.services.unit.UnitService;

/** Gives {@link UnitService#getEquivalentUserUnit(Units)} for the unit. */
public class GetEquivalentUserUnit implements Command<Unit> {

    private final Units mdxUnit;

    public GetEquivalentUserUnit(Units mdxUnit) {
        this.mdxUnit = mdxUnit;
    }

    @Override
    public Unit execute() throws Exception {
        return new UnitService().getEquivalentUserUnit(mdxUnit);
    }
}
