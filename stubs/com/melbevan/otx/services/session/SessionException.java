// Stand-in for the host's session-service failure (unchecked: callers catch it around commands that declare nothing).
package com.melbevan.otx.services.session;

public class SessionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SessionException(String message) {
        super(message);
    }

    public SessionException(String message, Throwable cause) {
        super(message, cause);
    }
}
