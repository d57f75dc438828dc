// Stand-in for the ISO 14229 dynamically defined DID: a DID number made of portions of other DIDs.
package com.melbevan.etis.runtime.services.vehicle.comms.impl.iso14229.data;

import com.melbevan.etis.runtime.services.vehicle.comms.iso14229.data.DidPortion;

import java.util.ArrayList;
import java.util.List;

public class DynamicDidImpl {

    private final int number;
    private final List<DidPortion> portions;

    public DynamicDidImpl(int number, List<DidPortion> portions) {
        this.number = number;
        this.portions = new ArrayList<>(portions);
    }

    public int getNumber() {
        return number;
    }

}
