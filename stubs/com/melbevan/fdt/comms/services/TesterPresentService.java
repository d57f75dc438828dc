// Stand-in for the FDT comms layer's tester-present service: which addresses keep their modules' tester present on.
package com.melbevan.fdt.comms.services;

import com.melbevan.etis.runtime.services.vehicle.comms.core.Time;
import com.melbevan.fdt.comms.ModuleController;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.SimulatedModule;
import standin.StandInHost;

/**
 * Keeps the addresses whose tester present runs, with its period. A module shows it in
 * {@link SimulatedModule#testerPresent}: set by the tester-present request that starts it, cleared here when no
 * running address reaches the module any more.
 */
public final class TesterPresentService {

    private static final Map<Integer, Time> RUNNING = new ConcurrentHashMap<>();

    private TesterPresentService() {
    }

    /** Called by a {@link ModuleController} once the first tester-present request went out. */
    public static void started(int address, Time period) {
        RUNNING.put(address, period);
    }

    /** Called by a {@link ModuleController}: tester present for the address stops. */
    public static void stopped(int address) {
        if (RUNNING.remove(address) == null) {
            return;
        }
        for (int node : ModuleController.reachedNodes(address)) {
            boolean stillReached = false;
            for (int running : RUNNING.keySet()) {
                stillReached |= ModuleController.reachedNodes(running).contains(node);
            }
            SimulatedModule module = StandInHost.vehicle.find(node);
            if (module != null && !stillReached) {
                module.testerPresent = false;
            }
        }
    }

    /** Stops tester present everywhere. */
    public static void clear() {
        for (Integer address : RUNNING.keySet()) {
            stopped(address);
        }
    }
}
