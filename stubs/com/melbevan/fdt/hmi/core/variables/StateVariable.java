// Stand-in for the host's state HMI variable: an integer state shown as the text of that state.
package com.melbevan.fdt.hmi.core.variables;

import java.util.LinkedHashMap;
import java.util.Map;

/** Shows the text of its current state; "---" when it has no value or the value is not one of its states. */
public class StateVariable extends Variable {

    /** The state texts by state value, in display order. */
    private final Map<Integer, String> states = new LinkedHashMap<>();
    private volatile Integer value;

    public Map<Integer, String> getStates() {
        return states;
    }

    public void setValue(Integer value) {
        this.value = value;
    }

    @Override
    public Integer getValue() {
        return value;
    }

    @Override
    public String toString() {
        Integer current = value;
        String text = current == null ? null : states.get(current);
        return text == null || text.isEmpty() ? "---" : text;
    }
}
