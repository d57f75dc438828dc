// Stand-in for the ETIS runtime's failure to convert diagnostic data.
package com.melbevan.etis.runtime.services.common.exceptions;

public class DataConversionException extends DiagnosticServerException {

    private static final long serialVersionUID = 1L;

    public DataConversionException(String message) {
        super(message);
    }

    public DataConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
