// Stand-in for the data-acquisition runtime's event: what a session's stream delivers.
package com.melbevan.fdt.runtime.dataAcquisition.core.data.events;

/** An event of a data-acquisition session. */
public interface DaqEvent {

    EventType getType();

    /** When the event happened, in microseconds. */
    long getTimestamp();
}
