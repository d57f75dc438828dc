// Stand-in for the data-acquisition runtime's measurement sample: raw values of probe channels at one time.
package com.melbevan.fdt.runtime.dataAcquisition.core.data.events;

import com.melbevan.fdt.runtime.dataAcquisition.core.data.Signal;

/** A measurement sample. */
public interface MeasurementSample extends DaqEvent {

    /** The raw value of a measurement signal in this sample, or null when the sample does not carry it. */
    Integer getRawValue(Signal signal);
}
