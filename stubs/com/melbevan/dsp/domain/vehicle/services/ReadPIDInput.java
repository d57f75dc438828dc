// Stand-in for the data-neutral (DSP) service input for one PID (DID) read from one module.
package com.melbevan.dsp.domain.vehicle.services;

import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.service.vehicle.topology.node.SpecificationCategory;

public class ReadPIDInput {

    private final VehicleNetwork network;
    private SpecificationCategory spec;
    private final int moduleAddress;
    private final int pidAddress;

    public ReadPIDInput(VehicleNetwork network, SpecificationCategory spec, int moduleAddress, int pidAddress) {
        this.network = network;
        this.spec = spec;
        this.moduleAddress = moduleAddress;
        this.pidAddress = pidAddress;
    }

    public VehicleNetwork getNetwork() {
        return network;
    }

    public SpecificationCategory getSpec() {
        return spec;
    }

    public void setSpec(SpecificationCategory spec) {
        this.spec = spec;
    }

    public int getModuleAddress() {
        return moduleAddress;
    }

    public int getPidAddress() {
        return pidAddress;
    }
}
