// Stand-in for the ETIS runtime's unchecked runtime failure.
package com.melbevan.etis.runtime.services.common.exceptions;

public class FordEtisRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FordEtisRuntimeException(String message) {
        super(message);
    }

    public FordEtisRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
