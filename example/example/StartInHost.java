// Example: does the host's part of starting the bundle (Felix, the invoker and notifier services, the Activator).
package example;

import com.melbevan.fdt.application.core.Activator;
import com.melbevan.fdt.application.core.comms.CommsServices;
import com.melbevan.otx.command.invoker.CommandInvoker;
import com.melbevan.otx.services.application.model.Application;
import com.melbevan.otx.services.deviceconnection.notifications.VehicleConnectionNotification;
import com.melbevan.otx.services.deviceconnection.notifications.VehicleConnectionNotification.ConnectionState;
import com.melbevan.otx.services.notifier.Notifier;
import com.melbevan.otx.services.notifier.PushNotificationType;
import com.melbevan.otx.services.notifier.command.PushNotificationListener;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

import standin.StandInCommandInvoker;
import standin.StandInHost;
import standin.StandInNotifier;

/**
 * Starts Apache Felix, registers the stand-in CommandInvoker and Notifier services, starts the bundle's Activator
 * with the framework's bundle context, waits for the listener it registers, then pushes a vehicle connection
 * notification CONNECTED and DISCONNECTED to it and prints the listener's device handling response after each.
 */
public final class StartInHost {

    /**
     * Bounds both the listener poll and each wait for Felix to stop; with 50 ms sleeps the poll
     * makes about 200 checks at most.
     */
    private static final long WAIT_MS = 10_000;

    private StartInHost() {
    }

    public static void main(String[] args) throws Exception {
        StandInHost.reset();
        StandInHost.application = new Application("G2100001", "G2100002", "G2100003", "Example application");

        Map<String, Object> config = new HashMap<>();
        // Each run gets a new temporary directory as the framework cache, and cleaning on first
        // init discards anything found in it.
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix-cache").toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        Felix felix = new Felix(config);
        felix.init();
        felix.start();
        StandInHost.framework = felix;
        // The bundle context is read only after init and start, since the framework has no context
        // before init.
        BundleContext context = felix.getBundleContext();
        System.out.println("Felix started: " + felix.getSymbolicName() + " " + felix.getVersion());

        // Both services are registered before the Activator starts, so they are in the service
        // registry when start(context) runs.
        context.registerService(CommandInvoker.class, new StandInCommandInvoker(), null);
        context.registerService(Notifier.class, new StandInNotifier(), null);
        System.out.println("Registered the stand-in CommandInvoker and Notifier services");

        Activator activator = new Activator();
        // The Activator is created and started directly with the framework's own bundle context
        // rather than installed as a bundle.
        activator.start(context);
        System.out.println("Activator started; waiting for its vehicle connection listener");

        CommsServices listener = waitForListener();
        if (listener == null) {
            System.out.println("No vehicle connection listener was registered within " + WAIT_MS + " ms");
            // On timeout the framework is stopped and given up to WAIT_MS to finish before the
            // process exits with status 1.
            felix.stop();
            felix.waitForStop(WAIT_MS);
            System.exit(1);
        }
        System.out.println("Listener registered: " + listener.getClass().getName());

        // CONNECTED is pushed before DISCONNECTED, and the response is read straight after each
        // push with no wait in between.
        for (ConnectionState state : new ConnectionState[] {ConnectionState.CONNECTED, ConnectionState.DISCONNECTED}) {
            StandInHost.push(PushNotificationType.VEHICLE_CONNECTION, new VehicleConnectionNotification(state));
            System.out.println("Pushed VEHICLE_CONNECTION " + state + " -> device handling response "
                    + listener.getDeviceHandlingResponse());
        }

        // Shutdown reverses startup: the Activator stops before the framework, then waitForStop
        // blocks for up to WAIT_MS.
        activator.stop(context);
        felix.stop();
        felix.waitForStop(WAIT_MS);
        System.out.println("Felix stopped");
        // System.exit ends the process even if threads the framework started are still running.
        System.exit(0);
    }

    /** The CommsServices the Activator registered for VEHICLE_CONNECTION, or null when none came in time. */
    private static CommsServices waitForListener() throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end) {
            // The map for VEHICLE_CONNECTION can be null until a listener for that type is
            // registered, so it is checked on every pass.
            Map<?, PushNotificationListener<?>> registered =
                    StandInHost.listeners.get(PushNotificationType.VEHICLE_CONNECTION);
            if (registered != null) {
                for (PushNotificationListener<?> listener : registered.values()) {
                    // The first registered value that is a CommsServices is returned; listeners of
                    // other classes are passed over.
                    if (listener instanceof CommsServices) {
                        return (CommsServices) listener;
                    }
                }
            }
            // The 50 ms sleep between checks keeps the loop from spinning until the deadline.
            Thread.sleep(50);
        }
        return null;
    }
}
