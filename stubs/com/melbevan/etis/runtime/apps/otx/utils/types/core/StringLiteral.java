// Stand-in for the OTX runtime's string literal: a constant string value.
package com.melbevan.etis.runtime.apps.otx.utils.types.core;

import com.melbevan.etis.runtime.apps.otx.utils.types.GuardedValue;

public class StringLiteral extends GuardedValue<String> {

    public StringLiteral(String value) {
        super(value);
    }

    /** A literal cannot change. */
    @Override
    public void setValue(String newValue) {
        throw new UnsupportedOperationException("a StringLiteral cannot be changed");
    }
}
