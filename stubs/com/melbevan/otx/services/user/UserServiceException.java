// Stand-in for the host's user-service failure (unchecked: callers catch it around invoke, which declares nothing).
package com.melbevan.otx.services.user;

public class UserServiceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UserServiceException(String message) {
        super(message);
    }

    public UserServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
