// Stand-in for the host's numeric HMI variable.
package com.melbevan.fdt.hmi.core.variables;

public class FloatVariable extends Variable {

    private volatile double value;

    public FloatVariable() {
    }

    public void setValue(double value) {
        this.value = value;
    }

    @Override
    public Double getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
