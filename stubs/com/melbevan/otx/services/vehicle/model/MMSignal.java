// Stand-in for the host's measurement-module (VCMM probe) signal: a signal measured on a probe channel.
package com.melbevan.otx.services.vehicle.model;

import java.util.Set;

public class MMSignal extends Signal {

    private final int channelNumber;
    private final String measurementType;

    public MMSignal(int id, int did, String signalId, int lsb, int msb, String spec, Module module,
            Set<Parameter> parameters, String title, String helpTextId, int channelNumber, String measurementType) {
        super(id, did, signalId, lsb, msb, spec, module, parameters, title, helpTextId);
        this.channelNumber = channelNumber;
        this.measurementType = measurementType;
    }

    public int getChannelNumber() {
        return channelNumber;
    }

    /** What the channel measures, e.g. "VOLTAGE". */
    public String getMeasurementType() {
        return measurementType;
    }
}
