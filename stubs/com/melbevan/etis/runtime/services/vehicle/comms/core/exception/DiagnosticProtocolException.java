// Stand-in for the comms core's exception equivalent to a negative response: carries the negative response code.
package com.melbevan.etis.runtime.services.vehicle.comms.core.exception;

public class DiagnosticProtocolException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int code;

    public DiagnosticProtocolException(int code) {
        super(String.format("Negative response code 0x%02X", code));
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
