// Stand-in for the host platform's command that finds one signal of a module by DID and signal id.
package com.melbevan.otx.api.complextool.command;

import com.melbevan.otx.command.Command;
import com.melbevan.otx.services.application.model.Application;
import com.melbevan.otx.services.user.config.SignalId;
import com.melbevan.otx.services.vehicle.model.Module;
import com.melbevan.otx.services.vehicle.model.Signal;

import java.util.List;

import standin.StandInHost;

/**
 * Finds, among the module's signals in {@code StandInHost.moduleSignals}, the one of the given DID whose signal id
 * is the requested one (case ignored); null when the module has no such signal.
 */
public class GetSignal implements Command<Signal> {

    private final int didId;
    private final SignalId signalId;
    private final Module module;
    private final Application application;

    public GetSignal(int didId, SignalId signalId, Module module, Application application) {
        this.didId = didId;
        this.signalId = signalId;
        this.module = module;
        this.application = application;
    }

    @Override
    public Signal execute() {
        if (module == null) {
            return null;
        }
        List<Signal> signals = StandInHost.moduleSignals.get(module.getNodeAddress());
        if (signals == null) {
            return null;
        }
        for (Signal signal : signals) {
            if (signal.getName() == didId && signal.getSignalId() != null
                    && signal.getSignalId().equalsIgnoreCase(signalId.getId())) {
                return signal;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "GetSignal[" + Integer.toHexString(didId) + ", " + signalId.getId() + ", " + application + "]";
    }
}
