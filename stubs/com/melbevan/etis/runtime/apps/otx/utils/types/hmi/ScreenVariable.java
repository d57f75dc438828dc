// Stand-in for the OTX runtime's screen variable: a guarded value holding a host screen.
package com.melbevan.etis.runtime.apps.otx.utils.types.hmi;

import com.melbevan.etis.runtime.apps.otx.utils.types.GuardedValue;

public class ScreenVariable extends GuardedValue<Screen> {

    public ScreenVariable() {
        super(null);
    }
}
