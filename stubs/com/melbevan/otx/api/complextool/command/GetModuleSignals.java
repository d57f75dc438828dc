// Stand-in for the host platform's command that lists a module's signals (read from its MDX/MDL data).
package com.melbevan.otx.api.complextool.command;

import com.melbevan.otx.api.complextool.exceptions.ComplexToolDataException;
import com.melbevan.otx.command.Command;
import com.melbevan.otx.services.application.model.Application;
import com.melbevan.otx.services.vehicle.model.Module;
import com.melbevan.otx.services.vehicle.model.Signal;

import java.util.ArrayList;
import java.util.List;

import standin.StandInHost;

/**
 * Answers the module's signals held in {@code StandInHost.moduleSignals}. A module with no entry there has no
 * readable data: the command fails with a {@link ComplexToolDataException} of type MDX, as the host does.
 */
public class GetModuleSignals implements Command<List<Signal>> {

    private final Module module;
    private final Application application;

    public GetModuleSignals(Module module, Application application) {
        this.module = module;
        this.application = application;
    }

    @Override
    public List<Signal> execute() throws ComplexToolDataException {
        List<Signal> signals = StandInHost.moduleSignals.get(module.getNodeAddress());
        if (signals == null) {
            throw new ComplexToolDataException("No signals read from MDX for module " + module.getAcronym(), null,
                    ComplexToolDataException.DataType.MDX);
        }
        return new ArrayList<>(signals);
    }

    @Override
    public String toString() {
        return "GetModuleSignals[" + module.getAcronym() + ", " + application + "]";
    }
}
