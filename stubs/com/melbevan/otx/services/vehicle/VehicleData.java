// Stand-in for the host's current-vehicle data: the vehicle (VIN, topology), its manufacturer and program.
package com.melbevan.otx.services.vehicle;

import com.melbevan.etis.vehicle.beans.Vehicle;
import com.melbevan.etis.vehicle.manufacturer.VehicleManufacturer;
import com.melbevan.etis.vehicle.manufacturer.VehicleProgram;

/** A bean the caller fills. */
public class VehicleData {

    private Vehicle vehicle;
    private VehicleManufacturer vehicleManufacturer;
    private VehicleProgram vehicleProgram;
    private boolean mebVehicle;

    public VehicleData() {
    }

    public VehicleData(Vehicle vehicle, VehicleManufacturer vehicleManufacturer, VehicleProgram vehicleProgram) {
        this.vehicle = vehicle;
        this.vehicleManufacturer = vehicleManufacturer;
        this.vehicleProgram = vehicleProgram;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public VehicleManufacturer getVehicleManufacturer() {
        return vehicleManufacturer;
    }

    public void setVehicleManufacturer(VehicleManufacturer vehicleManufacturer) {
        this.vehicleManufacturer = vehicleManufacturer;
    }

    public VehicleProgram getVehicleProgram() {
        return vehicleProgram;
    }

    public void setVehicleProgram(VehicleProgram vehicleProgram) {
        this.vehicleProgram = vehicleProgram;
    }

    /** Whether the vehicle is on VW's MEB platform. */
    public boolean isMEBVehicle() {
        return mebVehicle;
    }

    public boolean isJMCVehicle() {
        return vehicleManufacturer == VehicleManufacturer.JMC;
    }

    @Override
    public String toString() {
        return "VehicleData{vin=" + (vehicle == null ? null : vehicle.getVin()) + ", " + vehicleManufacturer + ", "
                + vehicleProgram + (mebVehicle ? ", MEB" : "") + "}";
    }
}
