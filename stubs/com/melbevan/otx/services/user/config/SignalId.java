// Stand-in for the host's identity of a signal: node address, DID, signal (acronym) and its bits LSB..MSB.
package com.melbevan.otx.services.user.config;

import java.util.Objects;

public class SignalId {

    private final int nodeAddress;
    private final int didId;
    private final String id;
    private final int lsb;
    private final int msb;

    public SignalId(int nodeAddress, int didId, String id, int lsb, int msb) {
        this.nodeAddress = nodeAddress;
        this.didId = didId;
        this.id = id;
        this.lsb = lsb;
        this.msb = msb;
    }

    public int getDidId() {
        return didId;
    }

    /** The signal's id (its acronym in the MDL). */
    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SignalId)) {
            return false;
        }
        SignalId other = (SignalId) o;
        return nodeAddress == other.nodeAddress && didId == other.didId && lsb == other.lsb && msb == other.msb
                && Objects.equals(id, other.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(nodeAddress, didId, id, lsb, msb);
    }

    @Override
    public String toString() {
        return String.format("%04X:%s[%d..%d]@%X", didId, id, lsb, msb, nodeAddress);
    }
}
