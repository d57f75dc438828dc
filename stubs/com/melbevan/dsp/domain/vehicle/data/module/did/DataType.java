// Stand-in for the vehicle-domain (DSP) data type of a DID subfield.
package com.melbevan.dsp.domain.vehicle.data.module.did;

public enum DataType {
    UNSIGNED,
    SIGNED,
    FLOAT,
    BYTES,
    BCD,
    ENUMERATED,
    DTC,
    ASCII
}
