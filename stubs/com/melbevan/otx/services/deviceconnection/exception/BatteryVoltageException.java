// Stand-in for the host platform's failure when the vehicle battery voltage is too low for the device.
package com.melbevan.otx.services.deviceconnection.exception;

public class BatteryVoltageException extends DeviceConnectionException {

    private static final long serialVersionUID = 1L;

    public BatteryVoltageException(String message) {
        super(message);
    }
}
