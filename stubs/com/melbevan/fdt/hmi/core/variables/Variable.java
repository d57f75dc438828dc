// Stand-in for the host's HMI variable: a named value that the host's widgets display.
package com.melbevan.fdt.hmi.core.variables;

public abstract class Variable {

    private volatile String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The current value. */
    public abstract Object getValue();
}
