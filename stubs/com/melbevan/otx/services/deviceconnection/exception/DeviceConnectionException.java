// Stand-in for the host platform's failure of the device (VCI) connection (unchecked: callers catch it around invoke).
package com.melbevan.otx.services.deviceconnection.exception;

public class DeviceConnectionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DeviceConnectionException(String message) {
        super(message);
    }
}
