// Stand-in for the VW ECU-diagnostic web service's token response (JAXB bean).
package com.melbevan.otx.services.rest.client.fdsp.vw.webservices_.vwECUDiagnostic.service;

public class ProcessECUTokenRequestResponseType {

    private BinaryObjectType token;

    public BinaryObjectType getToken() {
        return token;
    }

    public void setToken(BinaryObjectType token) {
        this.token = token;
    }
}
