// Stand-in for the ETIS runtime's failure of vehicle communication.
package com.melbevan.etis.runtime.services.common.exceptions;

public class CommsException extends DiagnosticServerException {

    private static final long serialVersionUID = 1L;

    public CommsException(String message) {
        super(message);
    }

    public CommsException(String message, Throwable cause) {
        super(message, cause);
    }
}
