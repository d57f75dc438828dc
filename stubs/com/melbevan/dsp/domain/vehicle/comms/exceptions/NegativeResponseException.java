// Stand-in for the data-neutral (DSP) domain's negative response from a module, with its response code.
package com.melbevan.dsp.domain.vehicle.comms.exceptions;

import com.melbevan.dsp.domain.vehicle.comms.uds.NegativeResponseCode;

public class NegativeResponseException extends VehicleCommsException {

    private static final long serialVersionUID = 1L;

    private final NegativeResponseCode responseCode;

    public NegativeResponseException(String message, NegativeResponseCode responseCode) {
        super(message + " (" + responseCode + ")");
        this.responseCode = responseCode;
    }

    public NegativeResponseCode getResponseCode() {
        return responseCode;
    }
}
