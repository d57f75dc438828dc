// Stand-in for the host's module-toolbox helpers: the toolbox data of the stand-in host (StandInHost.toolboxData).
package com.melbevan.fdt.hmi.host.moduletoolbox;

import java.util.ArrayList;
import java.util.List;

import standin.StandInHost;

public final class ToolboxUtils {

    private ToolboxUtils() {
    }

    /** The vehicle's networks with their modules; empty when the host has none. */
    public static List<ToolboxDataSet> getToolBoxData() {
        return new ArrayList<>(StandInHost.toolboxData);
    }
}
