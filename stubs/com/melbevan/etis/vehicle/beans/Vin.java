// Stand-in for the ETIS VIN bean: the vehicle identification number and the vehicle's description.
package com.melbevan.etis.vehicle.beans;

public class Vin {

    private final String vin;
    private final String description;

    public Vin(String vin, String description) {
        this.vin = vin;
        this.description = description;
    }

    public String getVin() {
        return vin;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return vin;
    }
}
