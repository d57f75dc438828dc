// Stand-in for the VW ECU-diagnostic web service's identifier (JAXB bean): a VIN or a diagnostic address.
package com.melbevan.otx.services.rest.client.fdsp.vw.webservices_.vwECUDiagnostic.service;

public class IdentifierType {

    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
