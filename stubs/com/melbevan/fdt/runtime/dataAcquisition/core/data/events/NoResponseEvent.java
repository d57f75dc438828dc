// Stand-in for the data-acquisition runtime's no-response event: a module did not answer a sampled request.
package com.melbevan.fdt.runtime.dataAcquisition.core.data.events;

/** A module did not answer a sampling request. */
public class NoResponseEvent implements DaqEvent {

    private final long timestamp;
    private final int nodeAddress;

    public NoResponseEvent(long timestamp, int nodeAddress) {
        this.timestamp = timestamp;
        this.nodeAddress = nodeAddress;
    }

    @Override
    public EventType getType() {
        return EventType.NO_RESPONSE;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return String.format("NoResponseEvent@%d[node %X]", timestamp, nodeAddress);
    }
}
