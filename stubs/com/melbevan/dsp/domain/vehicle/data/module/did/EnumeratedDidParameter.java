// Stand-in for the vehicle-domain (DSP) enumerated conversion of a subfield: raw values with their texts.
package com.melbevan.dsp.domain.vehicle.data.module.did;

import java.util.LinkedHashMap;
import java.util.Map;

/** The states of an enumerated subfield: raw value to text. */
public class EnumeratedDidParameter extends DidParameter {

    private final Map<Long, String> members;

    public EnumeratedDidParameter(Map<Long, String> members) {
        this.members = new LinkedHashMap<>(members);
    }

    public Map<Long, String> getMembers() {
        return members;
    }
}
