// Stand-in for the host's unit service failure (checked): no user unit could be found.
package com.melbevan.otx.services.unit.exception;

public class UnitServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnitServiceException(String message) {
        super(message);
    }

    public UnitServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
