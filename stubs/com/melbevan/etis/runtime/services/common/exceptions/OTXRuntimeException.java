// Stand-in for the ETIS runtime's unchecked failure of the OTX runtime.
package com.melbevan.etis.runtime.services.common.exceptions;

public class OTXRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public OTXRuntimeException(String message) {
        super(message);
    }

    public OTXRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
