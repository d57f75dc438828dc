// Stand-in for the host platform's unchecked runtime failure.
package com.melbevan.otx.command.exception;

public class FdrsRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FdrsRuntimeException(String message) {
        super(message);
    }
}
