// Stand-in for the host's system properties: read from the stand-in host's state.
package com.melbevan.otx.services.system;

import standin.StandInHost;

public final class SystemProperties {

    private SystemProperties() {
    }

    /** The property's value as the host holds it (StandInHost.systemProperties), or null when it is not set. */
    public static String getProperty(SystemPropertyType type) {
        return StandInHost.systemProperties.get(type.getPropertyName());
    }
}
