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
 * Answers the files of {@code StandInHost.vehicleFiles} by VIN that are of the types and the tool asked for (any
 * tool for null). A file's extension tells both: it starts with its tool's extension prefix, and a metadata file's
 * (REC_META) ends with "meta", a recording's does not. The stand-in store keeps no deleted files.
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
            StandInHost.vehicleFiles.forEach((vin, files) -> {
                List<VehicleFile> asked = new ArrayList<>();
                for (VehicleFile file : files.keySet()) {
                    String name = file.getVehicleFileId().getFileName();
                    String extension = name.substring(name.lastIndexOf('.') + 1);
                    VehicleFileType type = extension.endsWith("meta") ? VehicleFileType.REC_META
                            : VehicleFileType.RECORDING;
                    if ((toolType == null || extension.startsWith(toolType.getExtensionPrefix()))
                            && fileTypes.contains(type)) {
                        asked.add(file);
                    }
                }
                if (!asked.isEmpty()) {
                    result.put(vin, asked);
                }
            });
        }
        return result;
    }

    @Override
    public String toString() {
        return "GetVehicleFiles[" + fileTypes + ", " + toolType + ", " + includeDeleted + "]";
    }
}
