// Stand-in for the host platform's command that lists the systems (module groups) of the current vehicle.
package com.melbevan.otx.api.complextool.command;

import com.melbevan.otx.command.Command;
import com.melbevan.otx.services.application.model.Application;
import com.melbevan.otx.services.vehicle.model.System;

import java.util.ArrayList;
import java.util.List;

import standin.StandInHost;

/** Answers the vehicle's systems as the stand-in host holds them ({@code StandInHost.systems}). */
public class GetModuleGroups implements Command<List<System>> {

    private final Application application;

    public GetModuleGroups(Application application) {
        this.application = application;
    }

    @Override
    public List<System> execute() {
        return new ArrayList<>(StandInHost.systems);
    }

    @Override
    public String toString() {
        return "GetModuleGroups[" + application + "]";
    }
}
