// Stand-in for the data-neutral (DSP) service input for PID (DID) reads from one or more modules.
package com.melbevan.dsp.domain.vehicle.services;

import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.service.vehicle.topology.node.SpecificationCategory;

import java.util.ArrayList;
import java.util.List;

public class ReadMultiplePIDsInput {

    private final boolean functional;
    private final List<ReadPIDInput> moduleData = new ArrayList<>();

    /** @param functional true to send each read to every module of the vehicle instead of the one named */
    public ReadMultiplePIDsInput(boolean functional) {
        this.functional = functional;
    }

    public boolean isFunctional() {
        return functional;
    }

    public void addReadPIDInputData(VehicleNetwork network, SpecificationCategory spec, int moduleAddress,
            int pidAddress) {
        moduleData.add(new ReadPIDInput(moduleAddress, pidAddress));
    }

    /** The reads, in the order added (live list). */
    public List<ReadPIDInput> getAllModuleData() {
        return moduleData;
    }
}
