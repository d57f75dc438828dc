// Stand-in for the host's rapid-rate packet: the signals sent together in one periodic frame.
package com.melbevan.otx.services.vehicle.model;

import java.util.List;

public class Packet {

    private final List<Signal> signals;

    /** @param signals the packet's signals; the list is kept and stays live */
    public Packet(List<Signal> signals) {
        this.signals = signals;
    }

    public List<Signal> getSignals() {
        return signals;
    }

    @Override
    public String toString() {
        return "Packet" + signals;
    }
}
