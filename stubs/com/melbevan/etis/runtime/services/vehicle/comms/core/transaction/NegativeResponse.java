// Stand-in for the comms core's negative response (7F sid nrc) from one module.
package com.melbevan.etis.runtime.services.vehicle.comms.core.transaction;

import com.melbevan.etis.runtime.services.common.exceptions.DataDecodingException;
import com.melbevan.etis.runtime.services.vehicle.comms.core.exception.DiagnosticProtocolException;

public class NegativeResponse {

    private final int address;
    private final int serviceId;
    private final int code;

    /** A negative response from the module answering at address to the service serviceId with the code nrc. */
    public NegativeResponse(int address, int serviceId, int nrc) {
        this.address = address;
        this.serviceId = serviceId;
        this.code = nrc & 0xFF;
    }

    /** The exception equivalent to this response, carrying its negative response code. */
    public DiagnosticProtocolException getEquivalentException() {
        return new DiagnosticProtocolException(code);
    }

    /** The response's data: its negative response code byte. */
    public Byte getData() throws DataDecodingException {
        return (byte) code;
    }

    @Override
    public String toString() {
        return String.format("NegativeResponse[address=0x%X, service=0x%02X, nrc=0x%02X]", address, serviceId, code);
    }
}
