// Stand-in for the host platform's push-notification service (an OSGi service; standin.StandInNotifier implements it).
package com.melbevan.otx.services.notifier;

/** The host's notifier service. The bundle only waits for it to be registered. */
public interface Notifier {
}
