// Stand-in for the data-acquisition runtime's signal kinds.
package com.melbevan.fdt.runtime.dataAcquisition.core.data;

/** What a signal stands for in a session. */
public enum SignalType {
    /** A subfield of a DID read once per cycle (single rate, UDS 0x22). */
    DID,
    /** A signal carried in a rapid-rate (periodic) packet; its bytes come from its source signal. */
    PACKET,
    /** A measurement (probe) channel. */
    MEASUREMENT
}
