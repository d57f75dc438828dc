// Stand-in for the comms core's response without decoded data (for example to a DID write): positive or not.
package com.melbevan.etis.runtime.services.vehicle.comms.core.transaction;

import com.melbevan.etis.runtime.utils.io.ByteCollection;

public class SimpleDataResponse {

    private final int address;
    private final boolean positive;
    private final ByteCollection rawData;

    public SimpleDataResponse(int address, boolean positive, ByteCollection rawData) {
        this.address = address;
        this.positive = positive;
        this.rawData = rawData;
    }

    public int getAddress() {
        return address;
    }

    public boolean isPositive() {
        return positive;
    }

    public ByteCollection getRawData() {
        return rawData;
    }
}
