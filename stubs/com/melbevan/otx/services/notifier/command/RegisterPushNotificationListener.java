// Stand-in for the host platform's command that registers a push-notification listener; its result is the listener id.
package com.melbevan.otx.services.notifier.command;

import com.melbevan.otx.command.Command;
import com.melbevan.otx.services.notifier.NotifierException;
import com.melbevan.otx.services.notifier.PushNotificationType;

import java.util.UUID;

import standin.StandInHost;

public class RegisterPushNotificationListener implements Command<UUID> {

    private final PushNotificationType type;
    private final PushNotificationListener<?> listener;

    public RegisterPushNotificationListener(PushNotificationType type, PushNotificationListener<?> listener) {
        this.type = type;
        this.listener = listener;
    }

    /** Keeps the listener in the stand-in host under its type, so that {@code StandInHost.push} reaches it. */
    @Override
    public UUID execute() {
        if (type == null || listener == null) {
            throw new NotifierException("Cannot register listener " + listener + " for type " + type);
        }
        return StandInHost.register(type, listener);
    }
}
