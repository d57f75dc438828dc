// Stand-in for the data-neutral (DSP) host command that puts modules into a diagnostic session (UDS 0x10).
package com.melbevan.dsp.domain.vehicle.services;

import com.melbevan.dsp.domain.application.services.ServiceProcessorImpl;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.NegativeResponseException;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.comms.uds.NegativeResponseCode;
import com.melbevan.otx.command.Command;

import java.util.ArrayList;
import java.util.List;

import standin.StandInHost;

/**
 * Sends 0x10 with the session to each module added (the functional address 2015 reaches every module of the
 * simulated vehicle). Result true; a negative response throws {@link NegativeResponseException}, no response from a
 * physically addressed module throws {@link VehicleCommsException}.
 */
public class DiagSessionCommand implements Command<Boolean> {

    private final List<DiagSessionInput> inputs = new ArrayList<>();

    public void addModuleForSessionRequest(int requestAddress, DiagSessionInput.Session session)
            throws VehicleCommsException {
        if (session == null) {
            throw new VehicleCommsException("No session for module " + requestAddress);
        }
        inputs.add(new DiagSessionInput(requestAddress, session));
    }

    @Override
    public Boolean execute() throws VehicleCommsException {
        ServiceProcessorImpl.checkDevice();
        for (DiagSessionInput input : inputs) {
            byte[] request = {0x10, (byte) input.getSession().getCode()};
            for (int node : ServiceProcessorImpl.nodesFor(input.getRequestAddress())) {
                byte[] response = StandInHost.vehicle.request(node, request);
                if (response == null) {
                    if (node == input.getRequestAddress()) {
                        throw new VehicleCommsException("No response from module " + Integer.toHexString(node)
                                + " to session " + input.getSession());
                    }
                } else if ((response[0] & 0xFF) == 0x7F) {
                    throw new NegativeResponseException("Session " + input.getSession() + " refused by module "
                            + Integer.toHexString(node), NegativeResponseCode.fromCode(response[2]));
                }
            }
        }
        return Boolean.TRUE;
    }
}
