// Stand-in for the host's screen argument: a named guarded value handed to a screen.
package com.melbevan.etis.runtime.services.ui.screens.arguments;

import com.melbevan.etis.runtime.apps.otx.utils.types.GuardedValue;

public abstract class Argument {

    private final String name;
    private final GuardedValue<?> value;

    protected Argument(String name, GuardedValue<?> value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public GuardedValue<?> getValue() {
        return value;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + name + " = " + value;
    }
}
