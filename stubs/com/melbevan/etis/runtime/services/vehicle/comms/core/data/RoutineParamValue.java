// Stand-in for the comms core's value of a routine parameter in a routine response: its encoded bytes.
package com.melbevan.etis.runtime.services.vehicle.comms.core.data;

import com.melbevan.etis.runtime.mdx.RoutineParam;
import com.melbevan.etis.runtime.utils.io.ByteCollection;

public class RoutineParamValue {

    private final RoutineParam param;
    private final ByteCollection encodedValue;

    public RoutineParamValue(RoutineParam param, ByteCollection encodedValue) {
        this.param = param;
        this.encodedValue = encodedValue;
    }

    /** The parameter's bytes; their {@code toString()} reads like "[00]". */
    public ByteCollection getEncodedValue() {
        return encodedValue;
    }

    @Override
    public String toString() {
        return param + "=" + encodedValue;
    }
}
