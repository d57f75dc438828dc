// Stand-in for the host platform's access to the current vehicle (the vehicle data the host's vehicle service holds).
package com.melbevan.fdt.hmi.core.vehicle;

import com.melbevan.otx.services.vehicle.VehicleData;
import com.melbevan.otx.services.vehicle.exception.VehicleServiceException;

import standin.StandInHost;

public final class GetCurrentVehicle {

    private GetCurrentVehicle() {
    }

    /** The current vehicle ({@code StandInHost.vehicleData}), or null when no vehicle is identified. */
    public static VehicleData getCurrentVehicle() {
        return StandInHost.vehicleData;
    }

    /**
     * The current vehicle's data.
     *
     * @throws VehicleServiceException when no vehicle is identified (the generic-toolbox case)
     */
    public static VehicleData getVehicleData() throws VehicleServiceException {
        VehicleData vehicleData = StandInHost.vehicleData;
        if (vehicleData == null) {
            throw new VehicleServiceException("No current vehicle");
        }
        return vehicleData;
    }
}
