// Stand-in for the data-neutral (DSP) service input for a UDS security-access step (seed request or key).
package com.melbevan.dsp.domain.vehicle.services;

import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;

public class SecurityAccesssInput {

    private final int requestAddress;
    private final int level;
    private final String key;

    /** A seed request (odd level). */
    public SecurityAccesssInput(int requestAddress, VehicleNetwork network, boolean suppressPositiveResponse,
            int level) {
        this(requestAddress, network, suppressPositiveResponse, level, null);
    }

    /** A key (even level), the key as hex. */
    public SecurityAccesssInput(int requestAddress, VehicleNetwork network, boolean suppressPositiveResponse,
            int level, String key) {
        this.requestAddress = requestAddress;
        this.level = level;
        this.key = key;
    }

    public int getRequestAddress() {
        return requestAddress;
    }

    public int getLevel() {
        return level;
    }

    public String getKey() {
        return key;
    }
}
