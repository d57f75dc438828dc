// Stand-in for the host's MDL/MML parameter: a named, typed value of a module or signal.
package com.melbevan.otx.services.vehicle.model;

import java.util.Objects;

public class Parameter {

    private final String name;
    private final String type;
    private final String value;

    public Parameter(String name, String type, String value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Parameter)) {
            return false;
        }
        Parameter other = (Parameter) o;
        return Objects.equals(name, other.name) && Objects.equals(type, other.type)
                && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type, value);
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
