// Stand-in for the data-acquisition runtime's negative-response event: a module refused a sampled request.
package com.melbevan.fdt.runtime.dataAcquisition.core.data.events;

/** A module answered a sampling request with a negative response. */
public class NegativeResponseEvent implements DaqEvent {

    private final long timestamp;
    private final int nodeAddress;
    private final int serviceId;
    private final int nrc;

    public NegativeResponseEvent(long timestamp, int nodeAddress, int serviceId, int nrc) {
        this.timestamp = timestamp;
        this.nodeAddress = nodeAddress;
        this.serviceId = serviceId;
        this.nrc = nrc;
    }

    @Override
    public EventType getType() {
        return EventType.NEGATIVE_RESPONSE;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return String.format("NegativeResponseEvent@%d[node %X: 7F %02X %02X]", timestamp, nodeAddress, serviceId, nrc);
    }
}
