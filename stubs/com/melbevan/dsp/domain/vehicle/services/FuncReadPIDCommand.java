// Stand-in for the data-neutral (DSP) host command that reads a PID (DID) from several modules at once.
package com.melbevan.dsp.domain.vehicle.services;

import com.melbevan.dsp.domain.application.services.ServiceProcessorImpl;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.module.data.DSPReadPIDData;
import com.melbevan.otx.command.Command;
import com.melbevan.service.vehicle.topology.node.SpecificationCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads through the {@link ServiceProcessorImpl} singleton, so that its responders and NRCs afterwards describe this
 * read. The result is a copy of the answers.
 */
public class FuncReadPIDCommand implements Command<List<DSPReadPIDData>> {

    private final ReadMultiplePIDsInput input = new ReadMultiplePIDsInput(false);

    public void addModuleForPIDRequest(VehicleNetwork network, int moduleAddress, SpecificationCategory spec,
            int pidAddress) throws VehicleCommsException {
        if (network == null || spec == null) {
            throw new VehicleCommsException("No network or specification for module " + moduleAddress);
        }
        input.addReadPIDInputData(network, spec, moduleAddress, pidAddress);
    }

    @Override
    public List<DSPReadPIDData> execute() throws VehicleCommsException {
        ServiceProcessorImpl serviceProcessor = ServiceProcessorImpl.getSingleton(null);
        serviceProcessor.readPIDByIdentifier(input);
        List<DSPReadPIDData> data = serviceProcessor.getReadPIDData();
        synchronized (data) {
            return new ArrayList<>(data);
        }
    }
}
