// Stand-in for the data-neutral (DSP) tester-present service: sends UDS 0x3E to keep modules' sessions alive.
package com.melbevan.dsp.domain.application.services;

import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;

import org.osgi.framework.BundleContext;

import standin.StandInHost;

/** The simulated modules keep their session without repetition, so one tester present (0x3E 00) is sent. */
public class DspTesterPresent {

    private static DspTesterPresent instance;

    private DspTesterPresent() {
    }

    public static synchronized DspTesterPresent getInstance(BundleContext context) {
        if (instance == null) {
            instance = new DspTesterPresent();
        }
        return instance;
    }

    /**
     * Starts tester present to an address (the functional address 2015 reaches every module).
     *
     * @param address the request address
     * @param network the network
     * @param requestInstance the request instance of the host's tester-present channel (not used by the stand-in)
     */
    public void startTesterPresent(int address, VehicleNetwork network, int requestInstance)
            throws VehicleCommsException {
        ServiceProcessorImpl.checkDevice();
        for (int node : ServiceProcessorImpl.nodesFor(address)) {
            StandInHost.vehicle.request(node, new byte[] {0x3E, 0x00});
        }
    }
}
