// Stand-in for the FDT comms layer's checked exception: a failed request to a module or the device.
package com.melbevan.fdt.comms.exceptions;

public class FdtCommsException extends Exception {

    private static final long serialVersionUID = 1L;

    public FdtCommsException(String message) {
        super(message);
    }

    public FdtCommsException(String message, Throwable cause) {
        super(message, cause);
    }
}
