// Stand-in for the host platform's checked failure of a complex-tool (application) service.
package com.melbevan.otx.api.complextool.exceptions;

public class ComplexToolException extends Exception {

    private static final long serialVersionUID = 1L;

    public ComplexToolException() {
        super();
    }

    public ComplexToolException(String message) {
        super(message);
    }

    public ComplexToolException(String message, Throwable cause) {
        super(message, cause);
    }
}
