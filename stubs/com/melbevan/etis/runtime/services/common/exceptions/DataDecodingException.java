// Stand-in for the ETIS runtime's failure to decode diagnostic data (a DiagnosticServerException).
package com.melbevan.etis.runtime.services.common.exceptions;

public class DataDecodingException extends DiagnosticServerException {

    private static final long serialVersionUID = 1L;

    public DataDecodingException(String message) {
        super(message);
    }

    public DataDecodingException(String message, Throwable cause) {
        super(message, cause);
    }
}
