// Stand-in for the data-acquisition runtime's comms sample: the DID bytes read from modules at one time.
package com.melbevan.fdt.runtime.dataAcquisition.core.data.events;

import com.melbevan.etis.runtime.utils.io.ByteCollection;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.CommsSignal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A comms sample: the signals it carries and the raw bytes of each signal's whole DID. The raw value of a signal is
 * found by its node and DID number, so any signal of the same DID of the same module gets the same bytes.
 */
public class VehicleCommsSample implements DaqEvent {

    private final long timestamp;
    private final List<CommsSignal> signals = new ArrayList<>();
    private final Map<Long, ByteCollection> didBytes = new HashMap<>();

    /** @param timestamp microseconds */
    public VehicleCommsSample(long timestamp) {
        this.timestamp = timestamp;
    }

    /** Adds a signal with the bytes of its whole DID. */
    public VehicleCommsSample add(CommsSignal signal, ByteCollection didValue) {
        signals.add(signal);
        didBytes.put(key(signal), didValue);
        return this;
    }

    @Override
    public EventType getType() {
        return EventType.COMMS_SAMPLE;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    public List<CommsSignal> getSignals() {
        return Collections.unmodifiableList(signals);
    }

    /** The raw bytes of the signal's whole DID, or null when the sample does not carry that DID. */
    public ByteCollection getRawValue(CommsSignal signal) {
        return didBytes.get(key(signal));
    }

    private static long key(CommsSignal signal) {
        return (signal.getNodeId() << 16) | (signal.getDid().getNumber() & 0xFFFF);
    }

    @Override
    public String toString() {
        return "VehicleCommsSample@" + timestamp + signals;
    }
}
