// Stand-in for the ETIS runtime's failure when no module answered positively.
package com.melbevan.etis.runtime.services.common.exceptions;

public class NoPositiveResponsesException extends DiagnosticServerException {

    private static final long serialVersionUID = 1L;

    public NoPositiveResponsesException(String message) {
        super(message);
    }

    public NoPositiveResponsesException(String message, Throwable cause) {
        super(message, cause);
    }
}
