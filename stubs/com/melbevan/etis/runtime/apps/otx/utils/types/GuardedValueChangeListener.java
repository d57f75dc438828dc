// Stand-in for the OTX runtime's value-change listener interface.
package com.melbevan.etis.runtime.apps.otx.utils.types;

public interface GuardedValueChangeListener {

    void valueChanged(GuardedValueChangeEvent event);
}
