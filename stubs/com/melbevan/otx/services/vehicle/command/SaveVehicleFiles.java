// Stand-in for the host platform's command that saves files in the current vehicle's file store.
package com.melbevan.otx.services.vehicle.command;

import com.melbevan.otx.command.Command;
import com.melbevan.otx.services.vehicle.exception.VehicleServiceException;
import com.melbevan.otx.services.vehicle.file.VehicleFile;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.StandInHost;

/**
 * Writes each stream into a file of a temporary folder and keeps the file under the current VIN in
 * {@code StandInHost.vehicleFiles} (a file of the same name is replaced). The VIN is the one
 * {@link GetCurrentVin} gives ("" when there is none).
 */
public class SaveVehicleFiles implements Command<Void> {

    private static Path folder;

    private final Map<VehicleFile, InputStream> files;

    public SaveVehicleFiles(Map<VehicleFile, InputStream> files) {
        this.files = files;
    }

    @Override
    public Void execute() throws IOException {
        String vin = new GetCurrentVin().execute();
        String key = vin == null ? "" : vin;
        synchronized (StandInHost.vehicleFiles) {
            Map<VehicleFile, Path> stored = StandInHost.vehicleFiles.computeIfAbsent(key, k -> new LinkedHashMap<>());
            for (Map.Entry<VehicleFile, InputStream> entry : files.entrySet()) {
                String name = entry.getKey().getVehicleFileId().getFileName();
                if (name == null || name.isEmpty()) {
                    throw new VehicleServiceException("Vehicle file without a name");
                }
                Path target = folder().resolve(key + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_"));
                try (InputStream in = entry.getValue()) {
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
                for (Iterator<VehicleFile> it = stored.keySet().iterator(); it.hasNext();) {
                    if (name.equals(it.next().getVehicleFileId().getFileName())) {
                        it.remove();
                    }
                }
                stored.put(entry.getKey(), target);
            }
        }
        return null;
    }

    private static synchronized Path folder() throws IOException {
        if (folder == null || !Files.isDirectory(folder)) {
            folder = Files.createTempDirectory("standin-vehicle-files");
            folder.toFile().deleteOnExit();
        }
        return folder;
    }
}
