// Stand-in for the host platform's command that lists the modules of the current vehicle for a complex tool.
package com.melbevan.otx.api.complextool.command;

import com.melbevan.otx.command.Command;
import com.melbevan.otx.services.application.model.Application;
import com.melbevan.otx.services.vehicle.model.Module;

import java.util.ArrayList;
import java.util.List;

import standin.StandInHost;

/** Answers the vehicle's modules as the stand-in host holds them ({@code StandInHost.modules}). */
public class GetModulesForComplexTool implements Command<List<Module>> {

    private final Application application;

    public GetModulesForComplexTool(Application application) {
        this.application = application;
    }

    @Override
    public List<Module> execute() {
        return new ArrayList<>(StandInHost.modules);
    }

    @Override
    public String toString() {
        return "GetModulesForComplexTool[" + application + "]";
    }
}
