// Stand-in for the FDT comms layer's diagnostic session names, with their UDS session ids (service 0x10).
package com.melbevan.fdt.comms.types;

public enum SessionName {
    DEFAULT(0x01),
    EXTENDED(0x03);

    private final int id;

    SessionName(int id) {
        this.id = id;
    }

    /** The diagnosticSessionType byte of the session control request. */
    public int getId() {
        return id;
    }
}
