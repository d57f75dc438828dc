// Stand-in for the host's checked failure of the MML master-list service.
package com.melbevan.otx.services.masterlists.mml;

public class MmlServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public MmlServiceException(String message) {
        super(message);
    }

    public MmlServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
