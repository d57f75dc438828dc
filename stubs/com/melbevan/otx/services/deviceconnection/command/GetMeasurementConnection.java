// Stand-in for the host platform's command that gives the VCMM measurement API connection of the device.
package com.melbevan.otx.services.deviceconnection.command;

import com.bosch.vcmm.measurement.JMmApiInterface;
import com.melbevan.otx.command.Command;
import com.melbevan.otx.services.deviceconnection.exception.DeviceConnectionException;

import standin.StandInHost;

/**
 * Answers the device's measurement API (one per run, kept in {@code StandInHost.services}); fails with a
 * {@link DeviceConnectionException} when the device is not connected.
 */
public class GetMeasurementConnection implements Command<JMmApiInterface> {

    private final boolean connect;

    /** @param connect whether to open the connection when it is not open yet */
    public GetMeasurementConnection(boolean connect) {
        this.connect = connect;
    }

    @Override
    public JMmApiInterface execute() {
        if (!StandInHost.vehicle.deviceConnected) {
            throw new DeviceConnectionException("No device connected");
        }
        synchronized (StandInHost.services) {
            Object api = StandInHost.services.get(JMmApiInterface.class);
            if (api == null && connect) {
                api = new JMmApiInterface();
                StandInHost.services.put(JMmApiInterface.class, api);
            }
            return (JMmApiInterface) api;
        }
    }
}
