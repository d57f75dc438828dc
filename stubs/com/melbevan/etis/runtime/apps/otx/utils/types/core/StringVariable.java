// Stand-in for the OTX runtime's string variable: a string that screens read live or write back.
package com.melbevan.etis.runtime.apps.otx.utils.types.core;

import com.melbevan.etis.runtime.apps.otx.utils.types.GuardedValue;

public class StringVariable extends GuardedValue<String> {

    public StringVariable(String value) {
        super(value);
    }
}
