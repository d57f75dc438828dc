// Stand-in for the host's section of a system group: a titled list of modules.
package com.melbevan.otx.services.vehicle.model;

import java.util.ArrayList;
import java.util.List;

public class Section {

    private final String title;
    private final List<Module> modules;

    public Section(String title, List<Module> modules) {
        this.title = title;
        this.modules = modules == null ? new ArrayList<>() : new ArrayList<>(modules);
    }

    public List<Module> getModules() {
        return modules;
    }

    @Override
    public String toString() {
        return "Section{" + title + ", " + modules + "}";
    }
}
