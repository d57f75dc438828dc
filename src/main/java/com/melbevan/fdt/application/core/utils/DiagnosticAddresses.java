/*
 * Holds one diagnostic node address, kept as a string, with its node details, through getter and
 * setter pairs that Jackson binds.
 */
package com.melbevan.fdt.application.core.utils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * JSON properties with no matching field are skipped instead of failing the read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DiagnosticAddresses {
    private String nodeaddress;
    private NodeDetails nodedetails;


    public String getNodeaddress() {
        return this.nodeaddress;
    }

    public void setNodeaddress(String nodeaddress) {
        this.nodeaddress = nodeaddress;
    }

    public NodeDetails getNodedetails() {
        return this.nodedetails;
    }

    public void setNodedetails(NodeDetails nodedetails) {
        this.nodedetails = nodedetails;
    }

}
