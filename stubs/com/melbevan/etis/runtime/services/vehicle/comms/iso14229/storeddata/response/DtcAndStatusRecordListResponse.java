// Stand-in for the ISO 14229 response to a DTC read by status mask (UDS 0x19 02) from one module.
package com.melbevan.etis.runtime.services.vehicle.comms.iso14229.storeddata.response;

import com.melbevan.etis.runtime.services.vehicle.comms.iso14229.storeddata.response.data.DtcAndStatusRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DtcAndStatusRecordListResponse {

    private final int address;
    private final Map<Integer, List<DtcAndStatusRecord>> records = new LinkedHashMap<>();

    /** The records a module answered from an address with its DTC status availability mask. */
    public DtcAndStatusRecordListResponse(int address, int statusAvailabilityMask, List<DtcAndStatusRecord> records) {
        this.address = address;
        this.records.put(statusAvailabilityMask & 0xFF, Collections.unmodifiableList(new ArrayList<>(records)));
    }

    /** The address the module answered from (its node address + 8). */
    public int getAddress() {
        return address;
    }

    /** The records by the status availability mask they were reported with. */
    public Map<Integer, List<DtcAndStatusRecord>> getAllRecords() {
        return Collections.unmodifiableMap(records);
    }
}
