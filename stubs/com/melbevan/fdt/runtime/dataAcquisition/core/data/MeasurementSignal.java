// Stand-in for the data-acquisition runtime's measurement signal: one probe channel of the measurement module.
package com.melbevan.fdt.runtime.dataAcquisition.core.data;

import com.melbevan.fdt.runtime.dataAcquisition.core.channel.ChannelConfiguration;

import javax.measure.Unit;

/** A measurement (probe) signal. */
public interface MeasurementSignal extends Signal {

    /** The signal id (the DID of the MDL measurement item). */
    int getId();

    ChannelConfiguration getChannelConfig();

    /** The unit the probe measures in. */
    Unit<?> getJavaUnit();
}
