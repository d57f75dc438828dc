// Stand-in for the ETIS runtime's checked failure of a diagnostic service (the base of its service exceptions).
package com.melbevan.etis.runtime.services.common.exceptions;

public class DiagnosticServerException extends Exception {

    private static final long serialVersionUID = 1L;

    public DiagnosticServerException(String message) {
        super(message);
    }

    public DiagnosticServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
