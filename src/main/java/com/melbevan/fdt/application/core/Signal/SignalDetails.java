/*
 * Records where a signal sits in a byte-addressed layout: its byte size and starting byte derived
 * from its lsb and msb, a packet position, and a list of other signals that share those bytes.
 * Instances sort by packet position in descending order. Equality covers the signal, both
 * positions and the size, but not the packet status or the shared-byte list.
 */
package com.melbevan.fdt.application.core.Signal;

import com.melbevan.otx.services.vehicle.model.Signal;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class SignalDetails implements Comparable<SignalDetails> {
    private Signal signal;
    private int signalSize;
    protected int signalPosition;
    protected int signalPacketPosition;
    /**
     * Changed only through setPacketStatus, and it takes no part in equality or ordering.
     */
    private boolean packetStatus = false;

    public int getSignalPacketPosition() {
        return signalPacketPosition;
    }

    public void setSignalPacketPosition(int signalPacketPosition) {
        this.signalPacketPosition = signalPacketPosition;
    }

    /**
     * addSignal keeps this list free of duplicate signal IDs; setSameByteSignals replaces it
     * without that check.
     */
    private List<Signal> sameByteSignals = new ArrayList<Signal>();

    /**
     * Order matters here, because size and position read the signal's bits, so setSignal must come
     * first. The packet position starts out equal to the byte size, not to the byte position.
     */
    public SignalDetails(Signal signal) {
        this.setSignal(signal);
        this.setSignalSize();
        this.setSignalPosition();
        this.setSignalPacketPosition(signalSize);
    }

    public Signal getSignal() {
        return signal;
    }

    public void setSignal(Signal signal) {
        this.signal = signal;
    }

    public int getSignalSize() {
        return signalSize;
    }

    public void setSignalSize(int signalSize) {
        this.signalSize = signalSize;
    }

    private void setSignalSize() {
        // Counts the bytes the bit range touches: for lsb 4 and msb 11 it gives 11/8 - 4/8 + 1 =
        // 2.
        this.signalSize = (this.getSignal().getMsb() / 8 - this.getSignal().getLsb() / 8) + 1;
    }

    public int getSignalPosition() {
        return signalPosition;
    }

    public void setSignalPosition() {
        // Byte index of the lowest bit; for example, lsb 12 gives byte 1.
        this.signalPosition = this.getSignal().getLsb() / 8;
    }


    public List<Signal> getSameByteSignals() {
        return sameByteSignals;
    }

    public void setSameByteSignals(List<Signal> sameByteSignals) {
        this.sameByteSignals = sameByteSignals;
    }

    /**
     * Removes the first entry with the same signal ID. When none matches it calls remove(null),
     * which returns false unless the list holds a null.
     */
    public boolean removeSignal(Signal signal) {
        Signal removeIt = null;
        for (Signal search : sameByteSignals) {
            if (search.getSignalId().compareTo(signal.getSignalId()) == 0) {
                removeIt = search;
                break;
            }
        }
        return sameByteSignals.remove(removeIt);
    }

    public void addSignal(Signal signal) {
        boolean add = true;
        for (Signal search : sameByteSignals) {
            if (search.getSignalId().compareTo(signal.getSignalId()) == 0) {
                add = false;
                break;
            }
        }
        if (add) {
            sameByteSignals.add(signal);
        }
    }

    /**
     * Higher packet positions sort first, so a sort gives descending order. A null argument yields
     * -1, which places this instance before it.
     */
    @Override
    public int compareTo(SignalDetails signalDetails) {
        int result;
        if (signalDetails != null) {
            if (this.signalPacketPosition < signalDetails.getSignalPacketPosition()) {
                result = +1;
            } else if (this.signalPacketPosition == signalDetails.getSignalPacketPosition()) {
                result = 0;
            } else {
                result = -1;
            }
        } else {
            result = -1;
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SignalDetails that = (SignalDetails) o;

        return new EqualsBuilder()
                .append(this.signal, that.signal)
                .append(this.signalPacketPosition, that.signalPacketPosition)
                .append(this.signalPosition, that.signalPosition)
                .append(this.signalSize, that.signalSize)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(this.signal)
                .append(this.signalPacketPosition)
                .append(this.signalPosition)
                .append(this.signalSize)
                .toHashCode();
    }

    public void setPacketStatus(boolean packetStatus) {
        this.packetStatus = packetStatus;
    }

    public boolean getPacketStatus() {
        return this.packetStatus;
    }
}
