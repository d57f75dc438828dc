/*
 * Loads recording metadata stored as JSON vehicle files of type REC_META, and saves new metadata.
 * Files are fetched per key through CommandUtil commands, and each one is resolved to a URI and
 * read with an OSGi JSON deserializer whose mix-ins skip the codec and DID-portion fields. When
 * getting the current vehicle's data fails, the helper treats that as generic-toolbox mode and
 * loads files for every key. Otherwise it loads only the files under one VIN. That VIN comes from
 * the static inputVin when one is set, or from the vehicle data. A second static flag for CFR
 * upload playback is held for other callers.
 */
package com.melbevan.fdt.application.core.utils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.melbevan.etis.runtime.measurement.Activator;
import com.melbevan.etis.runtime.services.vehicle.comms.impl.iso14229.data.DynamicDidImpl;
import com.melbevan.etis.runtime.services.vehicle.comms.iso14229.data.DidPortion;
import com.melbevan.etis.runtime.utils.io.codec.StringCodec;
import com.melbevan.fdt.hmi.core.vehicle.GetCurrentVehicle;
import com.melbevan.otx.osgi.utils.json.OsgiJsonSerializerDeserializer;
import com.melbevan.otx.services.vehicle.VehicleData;
import com.melbevan.otx.services.vehicle.command.GetVehicleFileURI;
import com.melbevan.otx.services.vehicle.command.GetVehicleFiles;
import com.melbevan.otx.services.vehicle.command.SaveVehicleFiles;
import com.melbevan.otx.services.vehicle.exception.VehicleServiceException;
import com.melbevan.otx.services.vehicle.file.ToolType;
import com.melbevan.otx.services.vehicle.file.VehicleFile;
import com.melbevan.otx.services.vehicle.file.VehicleFileId;
import com.melbevan.otx.services.vehicle.file.VehicleFileType;
import com.melbevan.otx.services.vehicle.model.RecordingMetadata;
import com.melbevan.utils.io.SerializerDeserializer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.util.Strings;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordingMetadataHelper {

    private static final Logger LOG = LoggerFactory.getLogger(RecordingMetadataHelper.class);

    /**
     * Set only for the length of a loadMetadataWithVin call and read by loadMetadataUsingVin, so
     * it is state shared by every caller of this class.
     */
    private static String inputVin = null;
    
    /**
     * Only the accessors below read or write this flag.
     */
    private static boolean bCFRUploadPlayback =  false;
    
    private RecordingMetadataHelper() {
    }

    /**
     * The finally block clears the VIN even when loading throws, so a later plain loadMetadata
     * call reads the VIN from the vehicle data.
     */
    public static void loadMetadataWithVin(ToolType toolType, Set<RecordingMetadata> recordingMetaData,String vin,
            VehicleData vehicleData) {
        inputVin=vin;
        try {
            loadMetadata(toolType,recordingMetaData,vehicleData);
        } finally {
            inputVin = null;
        }
    }

    public static void loadMetadata(ToolType toolType, Set<RecordingMetadata> recordingMetaData,
            VehicleData vehicleData) {

        List<VehicleFileType> fileTypes = new ArrayList<VehicleFileType>();
        fileTypes.add(VehicleFileType.REC_META);
        // The map is looked up by VIN further down, so its keys are VIN strings that group the
        // files.
        Map<String, List<VehicleFile>> vehicleFilesMap = CommandUtil
                .invokeCommand(new GetVehicleFiles(fileTypes, toolType, false));

        BundleContext ctx = FrameworkUtil.getBundle(Activator.class).getBundleContext();
        SerializerDeserializer deserializer = new OsgiJsonSerializerDeserializer(ctx);
        Map<Class<?>, Class<?>> mixIns = new HashMap<Class<?>, Class<?>>();
        mixIns.put(DynamicDidImpl.class, DynamicDidImplIgnore.class);
        mixIns.put(StringCodec.class, StringCodecIgnore.class);
        deserializer.setMixIns(mixIns);

        // The generic check runs first, so the extension prefix is only read when getting the
        // vehicle data failed.
        if (isGenericToolBoxActivated()  && toolType.getExtensionPrefix().contains("c")) {
            loadNoVinCFRMetadata(recordingMetaData, vehicleFilesMap, deserializer);
        } else {
            loadMetadataUsingVin(recordingMetaData, vehicleFilesMap, deserializer, vehicleData);
        }

        // This clears the VIN even for direct callers. On the normal path it repeats the clear in
        // loadMetadataWithVin's finally block.
        inputVin = null;

    }

    /**
     * Iterate over all of the recordings of type REC_META and load the JSON
     * meta-data into the recordingMetaData for processing.
     * 
     * @param recordingMetaData
     * @param vehicleFilesMap
     * @param deserializer
     */
    private static void loadNoVinCFRMetadata(Set<RecordingMetadata> recordingMetaData,
            Map<String, List<VehicleFile>> vehicleFilesMap, SerializerDeserializer deserializer) {

        // An unreadable file is logged and skipped, so one bad file does not stop the others from
        // loading.
        if (vehicleFilesMap != null && !vehicleFilesMap.isEmpty()) {
            for (List<VehicleFile> vehicleFiles : vehicleFilesMap.values()) {
                for (VehicleFile vehicleFile : vehicleFiles) {

                    URI objectUri = CommandUtil.invokeCommand(new GetVehicleFileURI(vehicleFile.getVehicleFileId()));
                    try {
                        recordingMetaData.add(deserializer.readValue(new File(objectUri), RecordingMetadata.class));
                    } catch (IOException ioe) {
                        LOG.error("Unable to deserialize object from {}, {}", objectUri, ioe);
                    }
                }
            }
        }
    }

    /**
     * Iterate over all of the recordings of type REC_META and load the JSON
     * meta-data into the recordingMetaData for processing.
     *
     * @param recordingMetaData
     * @param vehicleFilesMap
     * @param deserializer
     */
    private static void loadMetadataUsingVin(Set<RecordingMetadata> recordingMetaData,
            Map<String, List<VehicleFile>> vehicleFilesMap, SerializerDeserializer deserializer,
            VehicleData vehicleData) {
        
        String vin =null;
        // Strings.isEmpty treats both null and "" as empty, so an empty inputVin falls back to the
        // vehicle's own VIN.
        if (Strings.isEmpty(inputVin)) {
            vin = ((vehicleData.getVehicle()).getVin()).getVin();
        } else {
            vin =inputVin;
        }
        
        // When no list exists for the VIN, nothing is added and no error is raised.
        if (vehicleFilesMap != null && !vehicleFilesMap.isEmpty() && vehicleFilesMap.get(vin) !=null) {
            for (VehicleFile vehicleFile : vehicleFilesMap.get(vin)) {

                URI objectUri = CommandUtil.invokeCommand(new GetVehicleFileURI(vehicleFile.getVehicleFileId()));
                try {
                    recordingMetaData.add(deserializer.readValue(new File(objectUri), RecordingMetadata.class));
                } catch (IOException ioe) {
                    LOG.error("Unable to deserialize object from {}, {}", objectUri, ioe);
                }
            }
        }
    }

    /**
     * Finds all of the recordings of type REC_META, including meta-data, and
     * stores them into recordingMetaData for processing.
     * 
     * @param recordingMetaData
     */
    public static void loadVehicleRecordings(ToolType toolType, Set<RecordingMetaVehicleFile> recordingMetaData,
            VehicleData vehicleData) {
        // This always loads metadata and respects the generic-toolbox check, because loadMetaData
        // is true and ignoreGenericToolBox is false.
        loadVehicleRecordings(toolType,recordingMetaData,true,false, vehicleData);
    }
    
    /**
     * Finds all of the recordings of of the passed in toolType, including meta-data, and
     * stores them into recordingMetaData for processing.
     * 
     * If metaData not present and expecting it then ignore that recording file
     * 
     * @param recordingMetaData
     */
    public static void loadVehicleRecordings(ToolType toolType, Set<RecordingMetaVehicleFile> recordingMetaData,
            boolean loadMetaData,boolean ignoreGenericToolBox,VehicleData vehicleData) {
        List<VehicleFileType> fileTypes = new ArrayList<VehicleFileType>();
        fileTypes.add(VehicleFileType.REC_META);
        // ToolType.NONE is sent as null to the file query; other tool types are passed through as
        // given.
        Map<String, List<VehicleFile>> vehicleFilesMap = CommandUtil.invokeCommand(new GetVehicleFiles(fileTypes,
                toolType == ToolType.NONE ? null : toolType, false));

        // This takes the all-keys branch when generic mode applies (forced or detected) and there
        // is no vehicle data, or the tool is NONE, or its prefix contains "c". Short-circuiting
        // means the prefix is read only for non-null data and a tool other than NONE.
        if ( (ignoreGenericToolBox || isGenericToolBoxActivated()) && (vehicleData == null || toolType == ToolType.NONE
                || toolType.getExtensionPrefix().contains("c"))) {
            if (vehicleFilesMap != null && !vehicleFilesMap.isEmpty()) {
                for (List<VehicleFile> vehicleFileList : vehicleFilesMap.values()) {
                    for (VehicleFile vehicleFile : vehicleFileList) {
                        RecordingMetadata metadata = null;
                        // This branch always reads metadata and ignores loadMetaData, so a file
                        // whose metadata cannot be read is dropped.
                        metadata = loadMetadata(vehicleFile);
                        if (metadata != null) {
                            recordingMetaData.add(new RecordingMetaVehicleFile(vehicleFile, metadata));
                        }
                    }
                }
            }
        } else {
            // This branch reads the VIN straight from vehicleData and does not consult inputVin.
            String vin = ((vehicleData.getVehicle()).getVin()).getVin();
            if (vehicleFilesMap != null && !vehicleFilesMap.isEmpty()) {
                List<VehicleFile> vehicleFiles = vehicleFilesMap.get(vin);
                if (vehicleFiles != null && !vehicleFiles.isEmpty()) {
                    for (VehicleFile vehicleFile : vehicleFiles) {
                        RecordingMetadata metadata = null;
                        if (loadMetaData) {
                            metadata = loadMetadata(vehicleFile);
                        }
                        // With loadMetaData false, each file is added with null metadata. Such
                        // entries sort after entries that have metadata, per
                        // RecordingMetaVehicleFile.compareTo.
                        if (!loadMetaData || metadata != null) {
                            recordingMetaData.add(new RecordingMetaVehicleFile(vehicleFile, metadata));
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Loads one VehicleFiles meta-data.
     * @param vehicleFile
     * @return the meta-data, or null if it could not be read
     */
    public static RecordingMetadata loadMetadata(VehicleFile vehicleFile) {
        RecordingMetadata metaData=null;
        
        // A new deserializer with the same two mix-ins is built on every call, so no deserializer
        // state is shared between calls.
        BundleContext ctx = FrameworkUtil.getBundle(Activator.class).getBundleContext();
        SerializerDeserializer deserializer = new OsgiJsonSerializerDeserializer(ctx);
        Map<Class<?>, Class<?>> mixIns = new HashMap<Class<?>, Class<?>>();
        mixIns.put(DynamicDidImpl.class, DynamicDidImplIgnore.class);
        mixIns.put(StringCodec.class, StringCodecIgnore.class);

        URI objectUri = CommandUtil.invokeCommand(new GetVehicleFileURI(vehicleFile.getVehicleFileId()));
        try {
            deserializer.setMixIns(mixIns);
            metaData = deserializer.readValue(new File(objectUri), RecordingMetadata.class);
        } catch (IOException ioe) {
            LOG.error("Unable to deserialize object from {}", objectUri, ioe);
        }
        // Null here means the read threw an IOException, which has already been logged.
        return metaData;
    }

    /**
     * Saves a new meta-data file on the vehicle file system.
     * 
     * @param filename
     * @param metaData
     * @return true if the file was saved, false on a serialization error
     */
    public static boolean saveMetadata(String filename, RecordingMetadata metaData,
            Map<Class<?>, Class<?>> mixIns) {
        // The caller supplies the mix-ins, so the JSON written here follows only the ignore rules
        // that the caller passes in.
        BundleContext ctx = FrameworkUtil.getBundle(Activator.class).getBundleContext();
        SerializerDeserializer deserializer = new OsgiJsonSerializerDeserializer(ctx);
        deserializer.setMixIns(mixIns);

        VehicleFile saveFile = new VehicleFile(new VehicleFileId(filename));
        saveFile.setDescription(null);

        Map<VehicleFile, InputStream> vehicleFiles = new HashMap<VehicleFile, InputStream>();
        try {
            // Metadata is serialized to a JSON string, then wrapped as a UTF-8 stream keyed by the
            // new file for the save command.
            vehicleFiles.put(saveFile,
                    IOUtils.toInputStream(deserializer.writeValueAsString(metaData), "UTF-8"));
            CommandUtil.invokeCommand(new SaveVehicleFiles(vehicleFiles));
            return true;
        } catch (IOException ioe) {
            // An IOException from serializing or from building the stream is logged, and false is
            // returned.
            LOG.error("saveMetadata error" + ioe);
            return false;
        }

    }

    /**
     * This returns true only when GetCurrentVehicle.getVehicleData throws VehicleServiceException.
     * The data is discarded, and the vehicle is queried again on each call.
     */
    public static boolean isGenericToolBoxActivated() {
        boolean activated = false;
        try{
            GetCurrentVehicle.getVehicleData();
        }
        catch(VehicleServiceException ex){
            LOG.info("Problem getting vehicle data failed.Proceeding without vehicle data");
            activated = true;
        }

        return activated;
    }

    public abstract static class StringCodecIgnore {
        @JsonIgnore
        private Object decoder;
        @JsonIgnore
        private Object encoder;
    }
    
    public abstract static class DynamicDidImplIgnore {
        @JsonIgnore
        private List<DidPortion> portions;
    }

	public static boolean isCFRUploadPlayback() {
		return bCFRUploadPlayback;
	}

	public static void setCFRUplaodPlayback(boolean cfrUploadPlayback) {
		bCFRUploadPlayback = cfrUploadPlayback;
	}

}
