// Stand-in for the ISO 14229 DTC-and-status record of a DTC read (UDS 0x19): one DTC and its status byte.
package com.melbevan.etis.runtime.services.vehicle.comms.iso14229.storeddata.response.data;

import com.melbevan.etis.runtime.mdx.Dtc;

public class DtcAndStatusRecord {

    private final Dtc dtc;

    public DtcAndStatusRecord(Dtc dtc) {
        this.dtc = dtc;
    }

    public Dtc getDtc() {
        return dtc;
    }

}
