// Stand-in for the host platform's information about the vehicle selected in the HMI.
package com.melbevan.fdt.hmi.core.vehicle;

import com.melbevan.etis.vehicle.beans.Vehicle;
import com.melbevan.etis.vehicle.beans.Vin;
import com.melbevan.otx.services.vehicle.VehicleData;

import standin.StandInHost;

public final class HmiVehicleInformation {

    /** The vehicle selected in the HMI. */
    public static final class SelectedVehicle {

        private final String description;

        SelectedVehicle(String description) {
            this.description = description;
        }

        /** The vehicle's description, as decoded from its VIN (for example "2019 Ford Focus"). */
        public String getDescription() {
            return description;
        }
    }

    private HmiVehicleInformation() {
    }

    /** The current vehicle of the stand-in host as the HMI shows it, or null when no vehicle is identified. */
    public static SelectedVehicle getSelectedVehicle() {
        VehicleData vehicleData = StandInHost.vehicleData;
        Vehicle vehicle = vehicleData == null ? null : vehicleData.getVehicle();
        if (vehicle == null) {
            return null;
        }
        Vin vin = vehicle.getVin();
        return new SelectedVehicle(vin == null ? "" : vin.getDescription());
    }
}
