// Stand-in for the host platform's command that gives the current vehicle's VIN.
package com.melbevan.otx.services.vehicle.command;

import com.melbevan.etis.vehicle.beans.Vehicle;
import com.melbevan.otx.command.Command;
import com.melbevan.otx.services.vehicle.VehicleData;

import standin.StandInHost;

/**
 * Answers the VIN of the current vehicle ({@code StandInHost.vehicleData}); with no vehicle data, the VIN the
 * simulated vehicle reports ({@code StandInHost.vehicle.vin}).
 */
public class GetCurrentVin implements Command<String> {

    @Override
    public String execute() {
        VehicleData vehicleData = StandInHost.vehicleData;
        Vehicle vehicle = vehicleData == null ? null : vehicleData.getVehicle();
        if (vehicle != null && vehicle.getVin() != null) {
            return vehicle.getVin().getVin();
        }
        return StandInHost.vehicle.vin;
    }
}
