// Stand-in for the VW web-service client's checked failure (the token service refused or could not answer).
package com.melbevan.otx.services.rest.client.fdsp.exception;

public class VWException extends Exception {

    private static final long serialVersionUID = 1L;

    public VWException(String message) {
        super(message);
    }
}
