// Stand-in for the data-neutral (DSP) domain's raw vehicle channel: sends messages to the simulated vehicle.
package com.melbevan.dsp.domain.vehicle.comms.api;

import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;

import java.util.ArrayList;
import java.util.List;

import standin.SimulatedModule;
import standin.StandInHost;

public class VehicleComms {

    private VehicleNetwork network;
    private boolean connected;

    /** Opens the channel on a network; null is the default network. */
    public void connect(VehicleNetwork vehicleNetwork) throws VehicleCommsException {
        if (!StandInHost.vehicle.deviceConnected) {
            throw new VehicleCommsException("Unable to obtain device connection");
        }
        network = vehicleNetwork == null ? VehicleNetwork.HS : vehicleNetwork;
        connected = true;
    }

    /** Sends each request to the node; its answers (response-pending frames first), when one is expected. */
    public List<VehicleMessage> send(List<VehicleMessage> requests, int nodeAddress, boolean expectResponse,
            int timeout) throws VehicleCommsException {
        if (!connected) {
            throw new VehicleCommsException("Not connected to the " + network + " network");
        }
        List<VehicleMessage> responses = new ArrayList<>();
        SimulatedModule module = StandInHost.vehicle.find(nodeAddress);
        for (VehicleMessage request : requests) {
            byte[] response = StandInHost.vehicle.request(nodeAddress, request.getData());
            if (expectResponse && response != null) {
                for (int i = 0; i < module.responsePending; i++) {
                    responses.add(new VehicleMessage(new byte[] {0x7F, request.getData()[0], 0x78}));
                }
                responses.add(new VehicleMessage(response));
            }
        }
        return responses;
    }

    public void disconnect() {
        connected = false;
    }
}
