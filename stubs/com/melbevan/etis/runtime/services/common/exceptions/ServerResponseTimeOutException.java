// Stand-in for the ETIS runtime's failure when the diagnostic server timed out.
package com.melbevan.etis.runtime.services.common.exceptions;

public class ServerResponseTimeOutException extends DiagnosticServerException {

    private static final long serialVersionUID = 1L;

    public ServerResponseTimeOutException(String message) {
        super(message);
    }

    public ServerResponseTimeOutException(String message, Throwable cause) {
        super(message, cause);
    }
}
