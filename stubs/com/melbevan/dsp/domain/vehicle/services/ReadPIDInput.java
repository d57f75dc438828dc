// Stand-in for the data-neutral (DSP) service input for one PID (DID) read from one module.
package com.melbevan.dsp.domain.vehicle.services;

import com.melbevan.service.vehicle.topology.node.SpecificationCategory;

public class ReadPIDInput {

    private final int moduleAddress;
    private final int pidAddress;

    public ReadPIDInput(int moduleAddress, int pidAddress) {
        this.moduleAddress = moduleAddress;
        this.pidAddress = pidAddress;
    }

    /** The simulated vehicle answers every specification alike: nothing is kept. */
    public void setSpec(SpecificationCategory spec) {
    }

    public int getModuleAddress() {
        return moduleAddress;
    }

    public int getPidAddress() {
        return pidAddress;
    }
}
