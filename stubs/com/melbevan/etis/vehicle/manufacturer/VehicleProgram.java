// Stand-in for the ETIS vehicle program enum (the programs the code tells apart, and any other).
package com.melbevan.etis.vehicle.manufacturer;

public enum VehicleProgram {
    JMC_V837,
    UNKNOWN
}
