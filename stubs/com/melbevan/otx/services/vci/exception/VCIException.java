// Stand-in for the host platform's checked failure of the vehicle-communication interface (VCI).
package com.melbevan.otx.services.vci.exception;

public class VCIException extends Exception {

    private static final long serialVersionUID = 1L;

    public VCIException(String message) {
        super(message);
    }

    public VCIException(String message, Throwable cause) {
        super(message, cause);
    }
}
