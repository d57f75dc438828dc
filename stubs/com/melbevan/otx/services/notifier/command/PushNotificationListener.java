// Stand-in for the host platform's push-notification listener.
package com.melbevan.otx.services.notifier.command;

/**
 * Receives the push notifications of the type it was registered for.
 *
 * @param <T> the notification class
 */
public interface PushNotificationListener<T> {

    void notify(T notification);
}
