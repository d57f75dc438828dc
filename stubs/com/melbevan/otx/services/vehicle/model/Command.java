// Stand-in for the host's MDL diagnostic command of a module (not a host command object).
package com.melbevan.otx.services.vehicle.model;

import java.util.Set;

public class Command extends MDLItem {

    public Command(int id, int did, String commandId, String spec, Module module, Set<Parameter> parameters,
            String title, String helpTextId) {
        super(id, did, commandId, -1, -1, spec, module, parameters, title, helpTextId);
    }
}
