// Stand-in for the host's vehicle file: a file kept for a vehicle, known by its id.
package com.melbevan.otx.services.vehicle.file;

import java.util.Objects;

public class VehicleFile {

    private final VehicleFileId vehicleFileId;
    private String description;

    public VehicleFile(VehicleFileId vehicleFileId) {
        this.vehicleFileId = vehicleFileId;
    }

    public VehicleFileId getVehicleFileId() {
        return vehicleFileId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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
