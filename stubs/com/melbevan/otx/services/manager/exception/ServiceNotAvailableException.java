// Stand-in for the host platform's checked failure when a requested service is not available.
package com.melbevan.otx.services.manager.exception;

public class ServiceNotAvailableException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceNotAvailableException(String message) {
        super(message);
    }
}
