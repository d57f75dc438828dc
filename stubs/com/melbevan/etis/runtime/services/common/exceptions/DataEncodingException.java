// Stand-in for the ETIS runtime's failure to encode diagnostic data (a DiagnosticServerException).
package com.melbevan.etis.runtime.services.common.exceptions;

public class DataEncodingException extends DiagnosticServerException {

    private static final long serialVersionUID = 1L;

    public DataEncodingException(String message) {
        super(message);
    }

    public DataEncodingException(String message, Throwable cause) {
        super(message, cause);
    }
}
