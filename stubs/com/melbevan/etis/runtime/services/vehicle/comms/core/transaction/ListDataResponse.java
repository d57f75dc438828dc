// Stand-in for the comms core's response whose data is a list of values (for example an OBD info-type read).
package com.melbevan.etis.runtime.services.vehicle.comms.core.transaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListDataResponse {

    private final int address;
    private final List<Object> data;

    public ListDataResponse(int address, List<?> data) {
        this.address = address;
        this.data = Collections.unmodifiableList(new ArrayList<>(data));
    }

    public int getAddress() {
        return address;
    }

    public List<Object> getData() {
        return data;
    }
}
