// Stand-in for the ETIS runtime's failure when a module answered with a negative response code (NRC).
package com.melbevan.etis.runtime.services.common.exceptions;

public class NegativeResponseException extends DiagnosticServerException {

    private static final long serialVersionUID = 1L;

    private final int code;

    public NegativeResponseException(int code) {
        super(String.format("Negative response, NRC %02X", code));
        this.code = code;
    }

    /** The negative response code (e.g. 0x31). */
    public int getNegativeResponseExceptionCode() {
        return code;
    }
}
