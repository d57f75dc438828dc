// Stand-in for the VW ECU-diagnostic web service's binary object (JAXB bean): challenge or token bytes.
package com.melbevan.otx.services.rest.client.fdsp.vw.webservices_.vwECUDiagnostic.service;

public class BinaryObjectType {

    private byte[] value;

    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }
}
