// Stand-in for the host's text HMI variable.
package com.melbevan.fdt.hmi.core.variables;

public class StringVariable extends Variable {

    private volatile String value;

    public StringVariable() {
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
