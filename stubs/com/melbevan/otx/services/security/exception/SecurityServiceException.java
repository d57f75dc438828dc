// Stand-in for the host security service's failure (unchecked: callers catch it around CommandInvoker.invoke).
package com.melbevan.otx.services.security.exception;

public class SecurityServiceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SecurityServiceException(String message) {
        super(message);
    }

    public SecurityServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
