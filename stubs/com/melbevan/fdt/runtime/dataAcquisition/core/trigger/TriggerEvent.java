// Stand-in for the data-acquisition runtime's trigger event: a measurement trigger changed state.
package com.melbevan.fdt.runtime.dataAcquisition.core.trigger;

import com.melbevan.fdt.runtime.dataAcquisition.core.data.events.DaqEvent;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.events.EventType;

/** A trigger of the session fired (triggered true) or was re-armed. */
public class TriggerEvent implements DaqEvent {

    private final long timestamp;
    private final boolean triggered;

    public TriggerEvent(long timestamp, boolean triggered) {
        this.timestamp = timestamp;
        this.triggered = triggered;
    }

    @Override
    public EventType getType() {
        return EventType.TRIGGER_STATUS;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "TriggerEvent@" + timestamp + "[" + (triggered ? "triggered" : "armed") + "]";
    }
}
