// Stand-in for the data-neutral (DSP) vehicle service: PID reads, responders, NRCs and signal subfields.
package com.melbevan.dsp.domain.vehicle.services;

import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.comms.uds.NegativeResponseCode;
import com.melbevan.dsp.domain.vehicle.module.data.DSPReadPIDData;
import com.melbevan.dsp.domain.vehicle.module.did.Subfield;
import com.melbevan.otx.services.application.model.Application;
import com.melbevan.otx.services.vehicle.model.Signal;

import java.util.List;
import java.util.Map;

public interface ServiceProcessor {

    /** Reads the PIDs (DIDs) of the input; the answers are then in {@link #getReadPIDData()}. */
    void readPIDByIdentifier(ReadMultiplePIDsInput input) throws VehicleCommsException;

    /** The answers of the last read, one per module that responded (positively or not). Synchronize to iterate. */
    List<DSPReadPIDData> getReadPIDData();

    /** Whether a module responded to the last read; with positiveOnly, only a positive response counts. */
    boolean isModuleResponded(int moduleAddress, boolean positiveOnly);

    /** The negative response code each module gave in the last read, by module address. */
    Map<Integer, NegativeResponseCode> getModuleNegResponseCode();

    /** The subfield of each signal that the vehicle domain defines (signals without one are left out). */
    Map<Signal, Subfield> getSignalsSubFields(List<Signal> signals, Application application);

    /** The subfield the vehicle domain defines for a signal, or null. */
    Subfield getSignalSubfield(Signal signal, Application application);
}
