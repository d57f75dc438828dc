// Stand-in for the host's vehicle-service failure, e.g. no current vehicle (unchecked, as the code's catches need).
package com.melbevan.otx.services.vehicle.exception;

public class VehicleServiceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public VehicleServiceException(String message) {
        super(message);
    }

    public VehicleServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
