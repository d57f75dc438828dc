// Stand-in for the ETIS runtime's failure when a module gave no response.
package com.melbevan.etis.runtime.services.common.exceptions;

public class NoResponseException extends DiagnosticServerException {

    private static final long serialVersionUID = 1L;

    public NoResponseException(String message) {
        super(message);
    }

    public NoResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
