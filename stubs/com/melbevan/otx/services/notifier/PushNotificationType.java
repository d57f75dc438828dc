// Stand-in for the host platform's kinds of push notification.
package com.melbevan.otx.services.notifier;

public enum PushNotificationType {
    /** The vehicle connection (device to vehicle) came up or went down. */
    VEHICLE_CONNECTION,
    /** The device received a comms response it could not match to a request. */
    UNRECOGNIZED_COMMS_RESPONSE
}
