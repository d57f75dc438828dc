// Stand-in for the host's module group: a titled group of modules.
package com.melbevan.otx.services.vehicle.model;

import java.util.ArrayList;
import java.util.List;

public class ModuleGroup {

    private final String title;
    private final List<Module> modules;

    public ModuleGroup(String title, List<Module> modules) {
        this.title = title;
        this.modules = modules == null ? new ArrayList<>() : new ArrayList<>(modules);
    }

    @Override
    public String toString() {
        return "ModuleGroup{" + title + ", " + modules + "}";
    }
}
