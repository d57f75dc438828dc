// Stand-in for the host's MDL signal: a DID subfield (bits LSB..MSB) of a module.
package com.melbevan.otx.services.vehicle.model;

import java.util.Set;

public class Signal extends MDLItem {

    public Signal(int id, int did, String signalId, int lsb, int msb, String spec, Module module,
            Set<Parameter> parameters, String title, String helpTextId) {
        super(id, did, signalId, lsb, msb, spec, module, parameters, title, helpTextId);
    }
}
