// Stand-in for the ETIS runtime's MDX routine parameter: the name of an input or output of a routine.
package com.melbevan.etis.runtime.mdx;

import java.util.Objects;

/** A routine parameter, equal by name. */
public class RoutineParam {

    private final String name;

    public RoutineParam(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RoutineParam && Objects.equals(((RoutineParam) other).name, name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
