// Stand-in for the host's module-toolbox manager: keeps the node addresses of modules that did not respond.
package com.melbevan.fdt.hmi.host.moduletoolbox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ToolboxManagerSingleton {

    private static final ToolboxManagerSingleton INSTANCE = new ToolboxManagerSingleton();

    private final List<Integer> notRespondedModules = Collections.synchronizedList(new ArrayList<>());

    private ToolboxManagerSingleton() {
    }

    public static ToolboxManagerSingleton getInstance() {
        return INSTANCE;
    }

    /** The live list of node addresses that did not respond. */
    public List<Integer> getNotRespondedModulesList() {
        return notRespondedModules;
    }
}
