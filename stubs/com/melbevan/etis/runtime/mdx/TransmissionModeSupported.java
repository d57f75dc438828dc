// Stand-in for the ETIS runtime's MDX rapid-data transmission mode a module supports (e.g. FAST = 2).
package com.melbevan.etis.runtime.mdx;

/** A periodic transmission rate: its name and its UDS 0x2A mode number. */
public class TransmissionModeSupported {

    private final String name;
    private final int number;

    public TransmissionModeSupported(String name, int number) {
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public int getNumber() {
        return number;
    }

    @Override
    public String toString() {
        return name + ":" + number;
    }
}
