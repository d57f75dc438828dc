// Stand-in for the host platform's failure of the resource service (unchecked: declared but not caught by callers).
package com.melbevan.otx.resource.exception;

public class ResourceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ResourceException(String message) {
        super(message);
    }

    public ResourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
