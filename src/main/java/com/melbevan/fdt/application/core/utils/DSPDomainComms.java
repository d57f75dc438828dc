package com.melbevan.fdt.application.core.utils;

import com.melbevan.dsp.domain.utilities.helpers.ServiceHelper;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleComms;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleMessage;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;

import java.util.List;

/**
 * Raw messages to the vehicle's modules through the data neutral (DSP) vehicle domain.
 */
public class DSPDomainComms {

    private static final int NEGATIVE_RESPONSE = 0x7F;
    private static final int RESPONSE_PENDING = 0x78;

    private VehicleComms vehicleComms;

    /**
     * Connects on the default network.
     */
    public void connect() throws VehicleCommsException {
        connect(null);
    }

    /**
     * Connects on the given network.
     */
    public void connect(VehicleNetwork vehicleNetwork) throws VehicleCommsException {
        vehicleComms = ServiceHelper.getService(VehicleComms.class);
        vehicleComms.connect(vehicleNetwork);
    }

    /**
     * Sends the request messages to a node.
     *
     * @param filterPend true to drop the "response pending" answers
     * @return the responses, empty when none is expected
     */
    public List<VehicleMessage> sendDSPRequest(List<VehicleMessage> messages, int nodeAddress,
            boolean doesExpectResponse, int timeout, boolean filterPend) throws VehicleCommsException {
        if (vehicleComms == null) {
            throw new VehicleCommsException("DSP domain is not connected");
        }
        List<VehicleMessage> responses = vehicleComms.send(messages, nodeAddress, doesExpectResponse, timeout);
        if (filterPend) {
            responses.removeIf(DSPDomainComms::isResponsePending);
        }
        return responses;
    }

    public void disconnect() throws VehicleCommsException {
        if (vehicleComms != null) {
            vehicleComms.disconnect();
            vehicleComms = null;
        }
    }

    private static boolean isResponsePending(VehicleMessage message) {
        byte[] data = message.getData();
        return data.length == 3 && (data[0] & 0xFF) == NEGATIVE_RESPONSE && (data[2] & 0xFF) == RESPONSE_PENDING;
    }
}
