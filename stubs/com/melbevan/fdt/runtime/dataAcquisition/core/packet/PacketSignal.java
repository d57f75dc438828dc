// Stand-in for the data-acquisition runtime's packet signal: a signal carried in a rapid-rate (periodic) packet.
package com.melbevan.fdt.runtime.dataAcquisition.core.packet;

import com.melbevan.etis.runtime.mdx.Did;
import com.melbevan.etis.runtime.mdx.SubField;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.CommsSignal;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.SignalType;

/**
 * A signal in a periodic packet. Its bytes are those of its source signal's DID, so node, DID and subfield are the
 * source signal's.
 */
public class PacketSignal implements CommsSignal {

    private final int packetId;
    private final CommsSignal sourceSignal;

    /**
     * @param packetId the periodic identifier of the packet (e.g. 0xF201)
     * @param sourceSignal the signal whose DID the packet carries
     */
    public PacketSignal(int packetId, CommsSignal sourceSignal) {
        this.packetId = packetId;
        this.sourceSignal = sourceSignal;
    }

    public CommsSignal getSourceSignal() {
        return sourceSignal;
    }

    @Override
    public SignalType getType() {
        return SignalType.PACKET;
    }

    @Override
    public SubField getSubField() {
        return sourceSignal.getSubField();
    }

    @Override
    public long getNodeId() {
        return sourceSignal.getNodeId();
    }

    @Override
    public Did getDid() {
        return sourceSignal.getDid();
    }

    @Override
    public String toString() {
        return String.format("PacketSignal[%04X <- %s]", packetId, sourceSignal);
    }
}
