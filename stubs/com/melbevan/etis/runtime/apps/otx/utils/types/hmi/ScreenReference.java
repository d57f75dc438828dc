// Stand-in for the OTX runtime's screen reference: the variable an application keeps its opened screen in.
package com.melbevan.etis.runtime.apps.otx.utils.types.hmi;

public class ScreenReference extends ScreenVariable {

    public ScreenReference() {
        super();
    }
}
