// Stand-in for the host platform's push notification that the device got a comms response it could not match.
package com.melbevan.otx.services.deviceconnection.notifications;

public class UnrecognisedCommsResponseNotification {

    @Override
    public String toString() {
        return "UnrecognisedCommsResponseNotification";
    }
}
