// Stand-in for the host platform's command that lists a module's diagnostic commands (from its MDL).
package com.melbevan.otx.api.complextool.command;

import com.melbevan.otx.command.Command;
import com.melbevan.otx.services.application.model.Application;
import com.melbevan.otx.services.vehicle.model.Module;

import java.util.ArrayList;
import java.util.List;

import standin.StandInHost;

/** Answers the module's commands held in {@code StandInHost.moduleCommands} (an empty list when none). */
public class GetModuleCommands implements Command<List<com.melbevan.otx.services.vehicle.model.Command>> {

    private final Module module;
    private final Application application;

    public GetModuleCommands(Module module, Application application) {
        this.module = module;
        this.application = application;
    }

    @Override
    public List<com.melbevan.otx.services.vehicle.model.Command> execute() {
        return new ArrayList<>(StandInHost.moduleCommands.getOrDefault(module.getNodeAddress(), new ArrayList<>()));
    }

    @Override
    public String toString() {
        return "GetModuleCommands[" + module.getAcronym() + ", " + application + "]";
    }
}
