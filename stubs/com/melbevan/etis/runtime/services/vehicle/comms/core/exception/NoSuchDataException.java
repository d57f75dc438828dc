// Stand-in for the comms core's exception for a key that a response holds no data for.
package com.melbevan.etis.runtime.services.vehicle.comms.core.exception;

import com.melbevan.etis.runtime.services.common.exceptions.DiagnosticServerException;

public class NoSuchDataException extends DiagnosticServerException {

    private static final long serialVersionUID = 1L;

    public NoSuchDataException(String message) {
        super(message);
    }
}
