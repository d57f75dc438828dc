// Stand-in for the comms core's response without decoded data (for example to a DID write): positive or not.
package com.melbevan.etis.runtime.services.vehicle.comms.core.transaction;

public class SimpleDataResponse {

    private final boolean positive;

    public SimpleDataResponse(boolean positive) {
        this.positive = positive;
    }

    public boolean isPositive() {
        return positive;
    }
}
