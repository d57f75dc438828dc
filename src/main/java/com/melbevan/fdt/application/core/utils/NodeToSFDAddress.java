/*
 * Bean that holds a list of DiagnosticAddresses entries behind a plain getter and setter, with no
 * checks or copying.
 */
package com.melbevan.fdt.application.core.utils;

import java.util.List;

public class NodeToSFDAddress {
    private List<DiagnosticAddresses> diagnosticaddresses;


    public List<DiagnosticAddresses> getDiagnosticaddresses() {
        return this.diagnosticaddresses;
    }

    public void setDiagnosticaddresses(List<DiagnosticAddresses> diagnosticaddresses) {
        this.diagnosticaddresses = diagnosticaddresses;
    }

}
