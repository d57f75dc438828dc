// Stand-in for the VW ECU-diagnostic web service's vehicle reference (JAXB bean).
package com.melbevan.otx.services.rest.client.fdsp.vw.webservices_.vwECUDiagnostic.service;

public class VehicleIdentifierType {

    private IdentifierType vin;

    public IdentifierType getVIN() {
        return vin;
    }

    public void setVIN(IdentifierType vin) {
        this.vin = vin;
    }
}
