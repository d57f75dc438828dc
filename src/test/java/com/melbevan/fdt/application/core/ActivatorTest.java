/*
 * Starts a Felix framework, registers a CommandInvoker and a Notifier from the standin package,
 * and starts the bundle's Activator on that context. The test then waits for a VEHICLE_CONNECTION
 * listener to appear in StandInHost and takes it as the CommsServices. It pushes a connected and
 * then a disconnected notification and checks how each one changes the device handling response.
 */
package com.melbevan.fdt.application.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melbevan.fdt.application.core.comms.CommsServices;
import com.melbevan.fdt.hmi.core.device.DeviceHandlingResponse;
import com.melbevan.otx.command.invoker.CommandInvoker;
import com.melbevan.otx.services.deviceconnection.notifications.VehicleConnectionNotification;
import com.melbevan.otx.services.deviceconnection.notifications.VehicleConnectionNotification.ConnectionState;
import com.melbevan.otx.services.notifier.Notifier;
import com.melbevan.otx.services.notifier.PushNotificationType;

import java.nio.file.Files;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

import standin.StandInCommandInvoker;
import standin.StandInHost;
import standin.StandInNotifier;

/** The bundle started in Felix with the host's services: connection notifications reach its CommsServices. */
class ActivatorTest {

    @Test
    void connectionNotificationsReachTheRegisteredCommsServices() throws Exception {
        // Resets StandInHost's static state before the bundle registers anything into it.
        StandInHost.reset();
        // Framework storage goes to a new temporary directory and is cleaned on first init, so no
        // bundle cache from an earlier run is reused.
        Felix felix = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString(),
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
        felix.start();
        try {
            BundleContext context = felix.getBundleContext();
            // Both host services are registered before the Activator starts, so it can look them
            // up in this context.
            context.registerService(CommandInvoker.class, new StandInCommandInvoker(), null);
            context.registerService(Notifier.class, new StandInNotifier(), null);
            new Activator().start(context);

            // The listener may appear only after start returns, so this polls up to 200 times at
            // 25 ms, about five seconds; if it never appears, the next line fails.
            for (int i = 0; i < 200 && !StandInHost.listeners.containsKey(PushNotificationType.VEHICLE_CONNECTION); i++) {
                Thread.sleep(25);
            }
            // The first listener registered for VEHICLE_CONNECTION is taken as the bundle's
            // CommsServices; the cast fails if it is anything else.
            CommsServices commsServices = (CommsServices) StandInHost.listeners
                    .get(PushNotificationType.VEHICLE_CONNECTION).values().iterator().next();

            // CANCEL is set first, so that reading OK_RETRY afterwards can only come from the
            // CONNECTED push.
            commsServices.setDeviceHandlingResponse(DeviceHandlingResponse.CANCEL);
            StandInHost.push(PushNotificationType.VEHICLE_CONNECTION,
                    new VehicleConnectionNotification(ConnectionState.CONNECTED));
            assertEquals(DeviceHandlingResponse.OK_RETRY, commsServices.getDeviceHandlingResponse());
            // A DISCONNECTED push puts the response back to CANCEL.
            StandInHost.push(PushNotificationType.VEHICLE_CONNECTION,
                    new VehicleConnectionNotification(ConnectionState.DISCONNECTED));
            assertEquals(DeviceHandlingResponse.CANCEL, commsServices.getDeviceHandlingResponse());
        } finally {
            // Stopping in finally shuts the framework down even when an assertion fails;
            // waitForStop allows up to ten seconds.
            felix.stop();
            felix.waitForStop(10_000);
        }
    }
}
