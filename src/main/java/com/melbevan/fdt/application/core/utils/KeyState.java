package com.melbevan.fdt.application.core.utils;

import com.melbevan.fdt.application.core.comms.CommsServicesReadPCM;
import com.melbevan.fdt.application.core.comms.IgnitionState;

/**
 * Data neutral key state check: the PCM's ignition state read through the data neutral services.
 */
public class KeyState extends CommsServicesReadPCM {

    /**
     * @return true when the key is on
     */
    public boolean keyStateCheck() {
        return readIgnitionPidDataneutral() == IgnitionState.ON;
    }
}
