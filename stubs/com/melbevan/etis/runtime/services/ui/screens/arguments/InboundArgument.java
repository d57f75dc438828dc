// Stand-in for the host's inbound screen argument: a value the screen reads live, following later changes.
package com.melbevan.etis.runtime.services.ui.screens.arguments;

import com.melbevan.etis.runtime.apps.otx.utils.types.GuardedValue;

public class InboundArgument extends Argument {

    public InboundArgument(String name, GuardedValue<?> value) {
        super(name, value);
    }
}
