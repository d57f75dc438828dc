// Stand-in for the host platform's notifier service: the bundle only waits for it; StandInHost.push pushes.
package standin;

import com.melbevan.otx.services.notifier.Notifier;

public class StandInNotifier implements Notifier {
}
