// Stand-in for the host's module-toolbox data set: one vehicle network and the modules on it.
package com.melbevan.fdt.hmi.host.moduletoolbox;

import com.melbevan.service.vehicle.topology.node.NetworkType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ToolboxDataSet {

    private final String physicalNetworkName;
    private final NetworkType networkType;
    private final List<ModuleInfoData> modules;

    public ToolboxDataSet(String physicalNetworkName, NetworkType networkType, List<ModuleInfoData> modules) {
        this.physicalNetworkName = physicalNetworkName;
        this.networkType = networkType;
        this.modules = Collections.unmodifiableList(new ArrayList<>(modules));
    }

    public List<ModuleInfoData> getModules() {
        return modules;
    }

    public NetworkType getNetworkTypes() {
        return networkType;
    }

    public String getPhysicalNetworkName() {
        return physicalNetworkName;
    }

    @Override
    public String toString() {
        return physicalNetworkName + " (" + networkType + ") " + modules;
    }
}
