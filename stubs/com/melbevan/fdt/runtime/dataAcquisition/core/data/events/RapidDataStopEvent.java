// Stand-in for the data-acquisition runtime's rapid-data-stop event: a module stopped sending its periodic packets.
package com.melbevan.fdt.runtime.dataAcquisition.core.data.events;

/** A module stopped sending rapid-rate (periodic) data. */
public class RapidDataStopEvent implements DaqEvent {

    private final long timestamp;
    private final int nodeAddress;

    public RapidDataStopEvent(long timestamp, int nodeAddress) {
        this.timestamp = timestamp;
        this.nodeAddress = nodeAddress;
    }

    @Override
    public EventType getType() {
        return EventType.RAPID_DATA_STOP;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return String.format("RapidDataStopEvent@%d[node %X]", timestamp, nodeAddress);
    }
}
