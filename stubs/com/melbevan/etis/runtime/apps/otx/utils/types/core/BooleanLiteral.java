// Stand-in for the OTX runtime's boolean literal: a constant boolean value.
package com.melbevan.etis.runtime.apps.otx.utils.types.core;

import com.melbevan.etis.runtime.apps.otx.utils.types.GuardedValue;

public class BooleanLiteral extends GuardedValue<Boolean> {

    public BooleanLiteral(boolean value) {
        super(value);
    }

    /** A literal cannot change. */
    @Override
    public void setValue(Boolean newValue) {
        throw new UnsupportedOperationException("a BooleanLiteral cannot be changed");
    }
}
