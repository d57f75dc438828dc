// Stand-in for the host's checked failure of the MDL master-list service.
package com.melbevan.otx.services.masterlists.mdl;

public class MdlServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public MdlServiceException(String message) {
        super(message);
    }

    public MdlServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
