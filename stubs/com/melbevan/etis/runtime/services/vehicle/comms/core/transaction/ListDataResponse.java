// Stand-in for the comms core's response whose data is a list of values (for example an OBD info-type read).
package com.melbevan.etis.runtime.services.vehicle.comms.core.transaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListDataResponse {

    private final List<Object> data;

    public ListDataResponse(List<?> data) {
        this.data = Collections.unmodifiableList(new ArrayList<>(data));
    }

    public List<Object> getData() {
        return data;
    }
}
