// Stand-in for the host platform's command that lists the files in the vehicle file store, by VIN.
package com.melbevan.otx.services.vehicle.command;

import com.melbevan.otx.command.Command;
import com.melbevan.otx.services.vehicle.file.ToolType;
import com.melbevan.otx.services.vehicle.file.VehicleFile;
import com.melbevan.otx.services.vehicle.file.VehicleFileType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.StandInHost;

/**
 * Answers the files of {@code StandInHost.vehicleFiles} by VIN. The stand-in store does not tell file types or
 * tools apart: every file it holds is answered (it only holds what the application saved or a test put there).
 */
public class GetVehicleFiles implements Command<Map<String, List<VehicleFile>>> {

    private final List<VehicleFileType> fileTypes;
    private final ToolType toolType;
    private final boolean includeDeleted;

    public GetVehicleFiles(List<VehicleFileType> fileTypes, ToolType toolType, boolean includeDeleted) {
        this.fileTypes = fileTypes;
        this.toolType = toolType;
        this.includeDeleted = includeDeleted;
    }

    @Override
    public Map<String, List<VehicleFile>> execute() {
        Map<String, List<VehicleFile>> result = new LinkedHashMap<>();
        synchronized (StandInHost.vehicleFiles) {
            StandInHost.vehicleFiles.forEach((vin, files) -> result.put(vin, new ArrayList<>(files.keySet())));
        }
        return result;
    }

    @Override
    public String toString() {
        return "GetVehicleFiles[" + fileTypes + ", " + toolType + ", " + includeDeleted + "]";
    }
}
