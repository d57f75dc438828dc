// Stand-in for the ISO 14229 DTC-and-status record of a DTC read (UDS 0x19): one DTC and its status byte.
package com.melbevan.etis.runtime.services.vehicle.comms.iso14229.storeddata.response.data;

import com.melbevan.etis.runtime.mdx.Dtc;

public class DtcAndStatusRecord {

    private final Dtc dtc;
    private final int status;

    public DtcAndStatusRecord(Dtc dtc, int status) {
        this.dtc = dtc;
        this.status = status & 0xFF;
    }

    public Dtc getDtc() {
        return dtc;
    }

}
