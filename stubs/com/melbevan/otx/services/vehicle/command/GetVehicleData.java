// Stand-in for the host platform's command that gives the current vehicle's data (VIN, manufacturer, program).
package com.melbevan.otx.services.vehicle.command;

import com.melbevan.fdt.hmi.core.vehicle.GetCurrentVehicle;
import com.melbevan.otx.command.Command;
import com.melbevan.otx.services.vehicle.VehicleData;
import com.melbevan.otx.services.vehicle.exception.VehicleServiceException;

/** Answers {@code StandInHost.vehicleData}; fails with a {@link VehicleServiceException} when there is none. */
public class GetVehicleData implements Command<VehicleData> {

    @Override
    public VehicleData execute() throws VehicleServiceException {
        return GetCurrentVehicle.getVehicleData();
    }
}
