// Stand-in for the host's vehicle file: a file kept for a vehicle, known by its id.
package com.melbevan.otx.services.vehicle.file;

import java.util.Objects;

public class VehicleFile {

    private final VehicleFileId vehicleFileId;

    public VehicleFile(VehicleFileId vehicleFileId) {
        this.vehicleFileId = vehicleFileId;
    }

    public VehicleFileId getVehicleFileId() {
        return vehicleFileId;
    }

    /** The stand-in file store keeps no descriptions. */
    public void setDescription(String description) {
    }

    /** Files are the same file when their ids are equal. */
    @Override
    public boolean equals(Object o) {
        return o instanceof VehicleFile && Objects.equals(vehicleFileId, ((VehicleFile) o).vehicleFileId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(vehicleFileId);
    }

    @Override
    public String toString() {
        return "VehicleFile{" + vehicleFileId + "}";
    }
}
