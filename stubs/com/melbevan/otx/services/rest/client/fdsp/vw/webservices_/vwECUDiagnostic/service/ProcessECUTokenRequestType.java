// Stand-in for the VW ECU-diagnostic web service's token request (JAXB bean): challenge, diagnostic address, vehicle.
package com.melbevan.otx.services.rest.client.fdsp.vw.webservices_.vwECUDiagnostic.service;

public class ProcessECUTokenRequestType {

    private BinaryObjectType ecuRequestStructure;
    private IdentifierType diagnosticAddress;
    private VehicleIdentifierType vehicleRef;

    public BinaryObjectType getECURequestStructure() {
        return ecuRequestStructure;
    }

    public void setECURequestStructure(BinaryObjectType ecuRequestStructure) {
        this.ecuRequestStructure = ecuRequestStructure;
    }

    public IdentifierType getDiagnosticAddress() {
        return diagnosticAddress;
    }

    public void setDiagnosticAddress(IdentifierType diagnosticAddress) {
        this.diagnosticAddress = diagnosticAddress;
    }

    public VehicleIdentifierType getVehicleRef() {
        return vehicleRef;
    }

    public void setVehicleRef(VehicleIdentifierType vehicleRef) {
        this.vehicleRef = vehicleRef;
    }
}
