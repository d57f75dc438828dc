// Stand-in for the ETIS vehicle manufacturer enum.
package com.melbevan.etis.vehicle.manufacturer;

public enum VehicleManufacturer {
    FORD,
    JMC,
    VW
}
