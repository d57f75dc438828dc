// Stand-in for the host's static screen argument: a value shown as it is when the screen opens.
package com.melbevan.etis.runtime.services.ui.screens.arguments;

import com.melbevan.etis.runtime.apps.otx.utils.types.GuardedValue;

public class StaticArgument extends Argument {

    public StaticArgument(String name, GuardedValue<?> value) {
        super(name, value);
    }
}
