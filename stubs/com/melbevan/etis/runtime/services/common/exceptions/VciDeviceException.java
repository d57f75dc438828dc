// Stand-in for the ETIS runtime's unchecked failure of the vehicle-communication device.
package com.melbevan.etis.runtime.services.common.exceptions;

public class VciDeviceException extends FordEtisRuntimeException {

    private static final long serialVersionUID = 1L;

    public VciDeviceException(String message) {
        super(message);
    }

    public VciDeviceException(String message, Throwable cause) {
        super(message, cause);
    }
}
