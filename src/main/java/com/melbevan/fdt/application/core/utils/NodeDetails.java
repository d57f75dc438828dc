/*
 * Jackson-bound holder for one node's address value; JSON properties this class lacks are skipped
 * instead of failing the read.
 */
package com.melbevan.fdt.application.core.utils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NodeDetails {
    private String sfdaddress;


    public String getSfdaddress() {
        return this.sfdaddress;
    }

    public void setSfdaddress(String sfdaddress) {
        this.sfdaddress = sfdaddress;
    }

}
