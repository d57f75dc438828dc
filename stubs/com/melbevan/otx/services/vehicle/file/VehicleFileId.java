// Stand-in for the host's id of a vehicle file: its file name.
package com.melbevan.otx.services.vehicle.file;

import java.util.Objects;

public class VehicleFileId {

    private final String fileName;

    public VehicleFileId(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VehicleFileId && Objects.equals(fileName, ((VehicleFileId) o).fileName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(fileName);
    }

    @Override
    public String toString() {
        return fileName;
    }
}
