// Stand-in for the FDT comms layer's security-access levels, with their UDS seed request sub-function (service 0x27).
package com.melbevan.fdt.comms.types;

public enum SecurityLevel {
    LEVEL_3(0x03);

    private final int id;

    SecurityLevel(int id) {
        this.id = id;
    }

    /** The requestSeed sub-function; the key is sent with id + 1. */
    public int getId() {
        return id;
    }
}
