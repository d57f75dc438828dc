// Stand-in for the host's property manager: integer properties from the stand-in host's system properties.
package com.melbevan.fdt.hmi.core.widgets;

import standin.StandInHost;

public final class PropertyManager {

    private PropertyManager() {
    }

    /** The host property as an int, or the default when it is absent or not a number. */
    public static int getIntProperty(String name, int defaultValue) {
        String value = StandInHost.systemProperties.get(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
