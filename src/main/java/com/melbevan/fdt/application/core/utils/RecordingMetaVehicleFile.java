/*
 * Pairs a stored vehicle file with its parsed recording metadata so that both can be kept and
 * ordered together. Sorting favours entries that have metadata, then file names; equality and
 * hashing use both fields.
 */
package com.melbevan.fdt.application.core.utils;

import com.melbevan.otx.services.vehicle.file.VehicleFile;
import com.melbevan.otx.services.vehicle.model.RecordingMetadata;

public class RecordingMetaVehicleFile implements Comparable<RecordingMetaVehicleFile> {
	private VehicleFile vehicleFile;
	private RecordingMetadata metaData;

	public RecordingMetaVehicleFile(VehicleFile vehicleFile, RecordingMetadata metaData) {
		this.vehicleFile=vehicleFile;
		this.metaData=metaData;
	}

	public VehicleFile getVehicleFile() {
		return vehicleFile;
	}

	public void setVehicleFile(VehicleFile vehicleFile) {
		this.vehicleFile = vehicleFile;
	}

	public RecordingMetadata getMetaData() {
		return metaData;
	}

	public void setMetaData(RecordingMetadata metaData) {
		this.metaData = metaData;
	}

	/**
	 * The order has four cases. Both sides have metadata: compare recording file names, so "a"
	 * sorts before "b". Only one side has it: that side sorts first (-1 or 1). Neither has it but
	 * both have files: compare the file-id names. Otherwise the result is 0.
	 */
	@Override
	public int compareTo(RecordingMetaVehicleFile other) {
		VehicleFile otherFile = other.getVehicleFile();
		RecordingMetadata otherMetaData = other.getMetaData();
		
		// If Meta Data present then compare with that (those with it first) else vehicle file name
		if (otherMetaData != null && metaData != null) {
			return metaData.getRecordingFileName().compareTo(otherMetaData.getRecordingFileName());
		} else if (otherMetaData != null || metaData != null) {
			return metaData != null ? -1 : 1;
		} else if (otherFile!=null && vehicleFile!=null) {
			return vehicleFile.getVehicleFileId().getFileName().compareTo(otherFile.getVehicleFileId().getFileName());
		} else {
			return 0;
		}
	}

	/**
	 * The hash uses both fields with the 31 multiplier, and null counts as 0, to match the
	 * field-by-field equals below.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((metaData == null) ? 0 : metaData.hashCode());
		result = prime * result
				+ ((vehicleFile == null) ? 0 : vehicleFile.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		
		if (obj == null) {
			return false;
		}
		
		// An exact class match is required, so a subclass instance never equals this one.
		if (getClass() != obj.getClass()) {
			return false;
		}
		
		RecordingMetaVehicleFile other = (RecordingMetaVehicleFile) obj;
		
		if (metaData == null) {
			if (other.metaData != null) {
				return false;
			}
		} else if (!metaData.equals(other.metaData)) {
			return false;
		}
		
		if (vehicleFile == null) {
			if (other.vehicleFile != null) {
				return false;
			}
		} else if (!vehicleFile.equals(other.vehicleFile)) {
			return false;
		}
		
		return true;
	}
}
