// Stand-in for the FDT comms layer's exception for a request that no module answered.
package com.melbevan.fdt.comms.exceptions;

public class NoResponseException extends FdtCommsException {

    private static final long serialVersionUID = 1L;

    public NoResponseException(String message) {
        super(message);
    }
}
