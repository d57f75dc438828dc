// Stand-in for the host's rapid-rate transmission mode of a module (UDS 0x2A rate: name, id, period, description).
package com.melbevan.otx.services.vehicle.model.mdx;

public class TransmissionModeSupported {

    private final String name;
    private final byte id;
    private final String rate;

    /**
     * @param name the mode, e.g. "sendAtFastRate"
     * @param id the UDS 0x2A transmission mode byte, e.g. 0x03
     * @param rate the period in milliseconds as text, e.g. "8.1"
     * @param description a description of the mode
     */
    public TransmissionModeSupported(String name, byte id, String rate, String description) {
        this.name = name;
        this.id = id;
        this.rate = rate;
    }

    public byte getId() {
        return id;
    }

    public String getRate() {
        return rate;
    }

    @Override
    public String toString() {
        return name + "(" + id + ", " + rate + ")";
    }
}
