// Stand-in for the host's outbound screen argument: a value written back by the screen.
package com.melbevan.etis.runtime.services.ui.screens.arguments;

import com.melbevan.etis.runtime.apps.otx.utils.types.GuardedValue;

public class OutboundArgument extends Argument {

    public OutboundArgument(String name, GuardedValue<?> value) {
        super(name, value);
    }
}
