// Stand-in for the host's vehicle file types.
package com.melbevan.otx.services.vehicle.file;

public enum VehicleFileType {
    /** A recording. */
    RECORDING,
    /** The JSON metadata of a recording. */
    REC_META
}
