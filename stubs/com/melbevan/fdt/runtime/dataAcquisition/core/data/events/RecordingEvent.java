// Stand-in for the data-acquisition runtime's recording event: a recording of the session started or stopped.
package com.melbevan.fdt.runtime.dataAcquisition.core.data.events;

/** A recording of session data started (recording true) or stopped. */
public class RecordingEvent implements DaqEvent {

    private final long timestamp;
    private final boolean recording;

    public RecordingEvent(long timestamp, boolean recording) {
        this.timestamp = timestamp;
        this.recording = recording;
    }

    @Override
    public EventType getType() {
        return EventType.RECORDING;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "RecordingEvent@" + timestamp + "[" + (recording ? "started" : "stopped") + "]";
    }
}
