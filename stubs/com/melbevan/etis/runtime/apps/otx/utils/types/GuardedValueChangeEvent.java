// Stand-in for the OTX runtime's value-change event: carries the guarded value that has just changed.
package com.melbevan.etis.runtime.apps.otx.utils.types;

import java.util.EventObject;

public class GuardedValueChangeEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    /**
     * @param newValue the guarded value that changed; its {@code getValue()} is the new value
     */
    public GuardedValueChangeEvent(GuardedValue<?> newValue) {
        super(newValue);
    }

    public GuardedValue<?> getNewValue() {
        return (GuardedValue<?>) getSource();
    }
}
