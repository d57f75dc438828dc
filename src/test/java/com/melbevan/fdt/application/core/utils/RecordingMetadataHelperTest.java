/*
 * Starts an Apache Felix framework for each test, in a fresh temporary storage directory cleaned
 * on first init, and publishes it as StandInHost.framework before any RecordingMetadataHelper
 * call. tearDown unpublishes it before stopping it. The first test saves metadata through the
 * helper and reads it back by tool type, by single file and as file/metadata pairs. The second
 * puts JSON files straight into StandInHost.vehicleFiles under several VINs to test reading with
 * no vehicle, unparseable content and VIN filtering.
 */
package com.melbevan.fdt.application.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melbevan.otx.services.vehicle.VehicleData;
import com.melbevan.otx.services.vehicle.file.ToolType;
import com.melbevan.otx.services.vehicle.file.VehicleFile;
import com.melbevan.otx.services.vehicle.file.VehicleFileId;
import com.melbevan.otx.services.vehicle.model.RecordingMetadata;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.felix.framework.Felix;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Constants;

import standin.HostFixture;
import standin.StandInHost;

/** Recording metadata saved to and read back from the vehicle file store, in the host's Felix framework. */
class RecordingMetadataHelperTest {

    private Felix felix;
    private VehicleData vehicle;

    @BeforeEach
    void setUp() throws Exception {
        HostFixture.setUp();
        vehicle = StandInHost.vehicleData;
        felix = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString(),
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
        // The framework has to be running before it is handed to the host.
        felix.start();
        StandInHost.framework = felix;
    }

    @AfterEach
    void tearDown() throws Exception {
        StandInHost.framework = null;
        felix.stop();
        // Waits up to 10 seconds for the framework to stop, so the next test's framework does not
        // overlap with this one.
        felix.waitForStop(10_000);
    }

    @Test
    void savedMetadataIsLoadedBackForTheVehicleAndTool() {
        assertTrue(RecordingMetadataHelper.saveMetadata("rec1.dlmeta", new RecordingMetadata("rec1.dl"),
                new HashMap<>()));
        assertTrue(RecordingMetadataHelper.saveMetadata("rec2.dlmeta", new RecordingMetadata("rec2.dl"),
                new HashMap<>()));
        assertTrue(RecordingMetadataHelper.saveMetadata("crash.cfrmeta", new RecordingMetadata("crash.cfr"),
                new HashMap<>()));
        Set<RecordingMetadata> metadata = new HashSet<>();
        // The datalogger tool type picks only the .dlmeta files, so crash.cfrmeta is left out.
        RecordingMetadataHelper.loadMetadata(ToolType.DATALOGGER, metadata, vehicle);
        assertEquals(Set.of(new RecordingMetadata("rec1.dl"), new RecordingMetadata("rec2.dl")), metadata);

        VehicleFile rec1 = new VehicleFile(new VehicleFileId("rec1.dlmeta"));
        assertEquals(new RecordingMetadata("rec1.dl"), RecordingMetadataHelper.loadMetadata(rec1));
        Set<RecordingMetaVehicleFile> recordings = new HashSet<>();
        // Each recording pairs its metadata file with the parsed metadata; two result, one for
        // each .dlmeta file.
        RecordingMetadataHelper.loadVehicleRecordings(ToolType.DATALOGGER, recordings, vehicle);
        assertTrue(recordings.contains(new RecordingMetaVehicleFile(rec1, new RecordingMetadata("rec1.dl"))));
        assertEquals(2, recordings.size());

        // A vehicle is present, so the generic toolbox is not active.
        assertFalse(RecordingMetadataHelper.isGenericToolBoxActivated());
    }

    @Test
    void withoutAVehicleTheGenericToolboxReadsEveryVinsRecordings() throws Exception {
        store("V1", "a.cfrmeta", "{\"recordingFileName\":\"a.cfr\"}");
        store(HostFixture.VIN, "b.cfrmeta", "{\"recordingFileName\":\"b.cfr\"}");
        // Content that is not JSON is skipped when reading by tool type; a single read of the same
        // file returns null.
        store(HostFixture.VIN, "broken.cfrmeta", "not json");
        StandInHost.vehicleData = null;
        // With no vehicle data the generic toolbox is active, and reads cover every VIN, which is
        // why a.cfr from V1 and b.cfr from the fixture VIN are both found.
        assertTrue(RecordingMetadataHelper.isGenericToolBoxActivated());
        Set<RecordingMetadata> metadata = new HashSet<>();
        RecordingMetadataHelper.loadMetadata(ToolType.CFR, metadata, null);
        assertEquals(Set.of(new RecordingMetadata("a.cfr"), new RecordingMetadata("b.cfr")), metadata);
        Set<RecordingMetaVehicleFile> recordings = new HashSet<>();
        RecordingMetadataHelper.loadVehicleRecordings(ToolType.NONE, recordings, null);
        assertEquals(2, recordings.size());
        assertNull(RecordingMetadataHelper.loadMetadata(new VehicleFile(new VehicleFileId("broken.cfrmeta"))));
        // with a vehicle, only the files of its VIN (or of the VIN asked for) count, read or not
        StandInHost.vehicleData = vehicle;
        recordings.clear();
        // With both flags false, each file of the vehicle's VIN is listed with null metadata, so
        // the unparseable file appears as well.
        RecordingMetadataHelper.loadVehicleRecordings(ToolType.CFR, recordings, false, false, vehicle);
        assertEquals(Set.of(new RecordingMetaVehicleFile(new VehicleFile(new VehicleFileId("b.cfrmeta")), null),
                new RecordingMetaVehicleFile(new VehicleFile(new VehicleFileId("broken.cfrmeta")), null)), recordings);
        metadata.clear();
        // Only files stored under the VIN asked for, V1, are read, even though a vehicle with
        // another VIN is passed.
        RecordingMetadataHelper.loadMetadataWithVin(ToolType.CFR, metadata, "V1", vehicle);
        assertEquals(Set.of(new RecordingMetadata("a.cfr")), metadata);
    }

    private static void store(String vin, String name, String json) throws Exception {
        Path file = Files.createTempFile("meta", ".json");
        Files.writeString(file, json);
        // Files are kept per VIN in insertion order, each file id mapped to the temporary file
        // that holds its JSON.
        StandInHost.vehicleFiles.computeIfAbsent(vin, v -> new LinkedHashMap<>())
                .put(new VehicleFile(new VehicleFileId(name)), file);
    }
}
