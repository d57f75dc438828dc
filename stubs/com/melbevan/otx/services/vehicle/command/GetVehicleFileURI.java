// Stand-in for the host platform's command that gives the local URI of a file of the vehicle file store.
package com.melbevan.otx.services.vehicle.command;

import com.melbevan.otx.command.Command;
import com.melbevan.otx.services.vehicle.exception.VehicleServiceException;
import com.melbevan.otx.services.vehicle.file.VehicleFile;
import com.melbevan.otx.services.vehicle.file.VehicleFileId;

import java.net.URI;
import java.nio.file.Path;
import java.util.Map;

import standin.StandInHost;

/** Answers the {@code file:} URI of the stored file with that id (or file name) in {@code StandInHost.vehicleFiles}. */
public class GetVehicleFileURI implements Command<URI> {

    private final VehicleFileId fileId;

    public GetVehicleFileURI(VehicleFileId fileId) {
        this.fileId = fileId;
    }

    @Override
    public URI execute() {
        synchronized (StandInHost.vehicleFiles) {
            for (Map<VehicleFile, Path> files : StandInHost.vehicleFiles.values()) {
                for (Map.Entry<VehicleFile, Path> entry : files.entrySet()) {
                    VehicleFileId id = entry.getKey().getVehicleFileId();
                    if (id == fileId || id.equals(fileId) || (id.getFileName() != null
                            && id.getFileName().equals(fileId.getFileName()))) {
                        return entry.getValue().toUri();
                    }
                }
            }
        }
        throw new VehicleServiceException("No vehicle file " + fileId.getFileName());
    }
}
