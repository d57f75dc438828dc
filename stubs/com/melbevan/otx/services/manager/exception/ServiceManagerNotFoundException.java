// Stand-in for the host platform's checked failure to find the service manager.
package com.melbevan.otx.services.manager.exception;

public class ServiceManagerNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceManagerNotFoundException(String message) {
        super(message);
    }
}
