// Stand-in for the data-neutral (DSP) domain's raw vehicle message (the bytes of one request or response).
package com.melbevan.dsp.domain.vehicle.comms.api;

import java.util.Arrays;

public class VehicleMessage {

    private final byte[] data;

    public VehicleMessage(byte[] data) {
        this.data = data == null ? new byte[0] : data.clone();
    }

    public byte[] getData() {
        return data.clone();
    }

    @Override
    public String toString() {
        return "VehicleMessage" + Arrays.toString(data);
    }
}
