// Stand-in for the host platform's notifier service: pushes notifications to the listeners kept in StandInHost.
package standin;

import com.melbevan.otx.services.notifier.Notifier;
import com.melbevan.otx.services.notifier.PushNotificationType;

public class StandInNotifier implements Notifier {

    /** Pushes a notification to every listener registered for its type. */
    public void push(PushNotificationType type, Object notification) {
        StandInHost.push(type, notification);
    }
}
