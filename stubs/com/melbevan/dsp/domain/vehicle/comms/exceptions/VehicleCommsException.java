// Stand-in for the data-neutral (DSP) domain's comms failure (a checked FdtCommsException, as the callers need).
package com.melbevan.dsp.domain.vehicle.comms.exceptions;

import com.melbevan.fdt.comms.exceptions.FdtCommsException;

public class VehicleCommsException extends FdtCommsException {

    private static final long serialVersionUID = 1L;

    public VehicleCommsException(String message) {
        super(message);
    }

    public VehicleCommsException(String message, Throwable cause) {
        super(message, cause);
    }
}
