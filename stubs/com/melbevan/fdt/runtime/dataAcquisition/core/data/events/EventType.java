// Stand-in for the data-acquisition runtime's kinds of DAQ event.
package com.melbevan.fdt.runtime.dataAcquisition.core.data.events;

/** The kind of a DAQ event. */
public enum EventType {
    MEASUREMENT_SAMPLE,
    COMMS_SAMPLE,
    ERROR,
    NEGATIVE_RESPONSE,
    NO_RESPONSE,
    RECORDING,
    TRIGGER_STATUS,
    RAPID_DATA_STOP,
    MEASUREMENT_ERROR
}
