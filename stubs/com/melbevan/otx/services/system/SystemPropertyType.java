// Stand-in for the host's system property names.
package com.melbevan.otx.services.system;

public enum SystemPropertyType {
    /** "true" when the tool runs without a vehicle connection (fake data). */
    FAKE_CONNECTION("fake.connection"),
    /** Size of the measurement stream buffer (number of events). */
    STREAM_BUFFER_SIZE("stream.buffer.size");

    private final String propertyName;

    SystemPropertyType(String propertyName) {
        this.propertyName = propertyName;
    }

    /** The key under which the host (StandInHost.systemProperties) holds this property. */
    public String getPropertyName() {
        return propertyName;
    }
}
