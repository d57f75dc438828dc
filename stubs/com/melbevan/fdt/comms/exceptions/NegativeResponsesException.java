// Stand-in for the FDT comms layer's exception for a request answered with negative responses (7F sid nrc).
package com.melbevan.fdt.comms.exceptions;

import com.melbevan.etis.runtime.services.vehicle.comms.core.transaction.NegativeResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NegativeResponsesException extends FdtCommsException {

    private static final long serialVersionUID = 1L;

    private final List<NegativeResponse> negativeResponses;

    public NegativeResponsesException(String message, List<NegativeResponse> negativeResponses) {
        super(message);
        this.negativeResponses = Collections.unmodifiableList(new ArrayList<>(negativeResponses));
    }

    public List<NegativeResponse> getNegativeResponses() {
        return negativeResponses;
    }
}
