// Stand-in for the data-acquisition runtime's measurement sample: raw values of probe channels at one time.
package com.melbevan.fdt.runtime.dataAcquisition.core.impl.data.event;

import com.melbevan.fdt.runtime.dataAcquisition.core.data.MeasurementSignal;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.Signal;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.events.EventType;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.events.MeasurementSample;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A measurement sample: each measurement signal with its raw value (probe counts). */
public class MeasurementSampleImpl implements MeasurementSample {

    private final long timestamp;
    private final Map<MeasurementSignal, Integer> values = new LinkedHashMap<>();

    /** @param timestamp microseconds */
    public MeasurementSampleImpl(long timestamp) {
        this.timestamp = timestamp;
    }

    /** Adds a signal with its raw value. */
    public MeasurementSampleImpl add(MeasurementSignal signal, Integer rawValue) {
        values.put(signal, rawValue);
        return this;
    }

    @Override
    public EventType getType() {
        return EventType.MEASUREMENT_SAMPLE;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    public List<MeasurementSignal> getSignals() {
        return new ArrayList<>(values.keySet());
    }

    /** The raw value of the signal, or of the sample's signal with the same id; null when not carried. */
    @Override
    public Integer getRawValue(Signal signal) {
        Integer value = values.get(signal);
        if (value == null && signal instanceof MeasurementSignal) {
            int id = ((MeasurementSignal) signal).getId();
            for (Map.Entry<MeasurementSignal, Integer> entry : values.entrySet()) {
                if (entry.getKey().getId() == id) {
                    return entry.getValue();
                }
            }
        }
        return value;
    }

    @Override
    public String toString() {
        return "MeasurementSample@" + timestamp + values.values();
    }
}
