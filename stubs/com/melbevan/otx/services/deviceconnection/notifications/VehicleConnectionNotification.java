// Stand-in for the host platform's push notification that the vehicle connection came up or went down.
package com.melbevan.otx.services.deviceconnection.notifications;

public class VehicleConnectionNotification {

    /** The state of the connection to the vehicle. */
    public enum ConnectionState {
        CONNECTED,
        DISCONNECTED
    }

    private final ConnectionState connectionState;

    public VehicleConnectionNotification(ConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    @Override
    public String toString() {
        return "VehicleConnectionNotification[" + connectionState + "]";
    }
}
