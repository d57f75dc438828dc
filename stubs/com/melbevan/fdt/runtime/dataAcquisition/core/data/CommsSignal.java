// Stand-in for the data-acquisition runtime's comms signal: a DID subfield of a module.
package com.melbevan.fdt.runtime.dataAcquisition.core.data;

import com.melbevan.etis.runtime.mdx.Did;
import com.melbevan.etis.runtime.mdx.SubField;

/** A signal read from a vehicle module: its node, its DID and the subfield (LSB..MSB) within the DID. */
public interface CommsSignal extends Signal {

    SignalType getType();

    SubField getSubField();

    /** The node address of the module. */
    long getNodeId();

    Did getDid();
}
