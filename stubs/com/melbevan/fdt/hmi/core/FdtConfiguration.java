// Stand-in for the host's FDT configuration: whether the host runs in simulation mode (host property "simulation.mode").
package com.melbevan.fdt.hmi.core;

import standin.StandInHost;

public final class FdtConfiguration {

    private FdtConfiguration() {
    }

    /** True when the host property {@code simulation.mode} is "true". */
    public static boolean isSimulationMode() {
        return Boolean.parseBoolean(StandInHost.systemProperties.get("simulation.mode"));
    }
}
