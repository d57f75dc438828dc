/*
 * Delays the bundle's real start until a CommandInvoker and a Notifier are requested from the
 * async initializer, then, in the callback, sets up CommandHelper with the invoker and registers a
 * new CommsServices as the listener for vehicle-connection push notifications. Stopping the bundle
 * only logs; no listener is unregistered here.
 */
package com.melbevan.fdt.application.core;

import com.melbevan.fdt.application.core.comms.CommsServices;
import com.melbevan.fdt.hmi.core.commands.CommandHelper;
import com.melbevan.otx.command.invoker.CommandInvoker;
import com.melbevan.otx.osgi.utils.async.AsyncBundleActivator;
import com.melbevan.otx.osgi.utils.async.Initializer;
import com.melbevan.otx.osgi.utils.async.ServiceWaitCallback;
import com.melbevan.otx.services.notifier.Notifier;
import com.melbevan.otx.services.notifier.PushNotificationType;
import com.melbevan.otx.services.notifier.command.RegisterPushNotificationListener;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Map;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Activator extends AsyncBundleActivator {

  private static final transient Logger LOG = LoggerFactory.getLogger(Activator.class);

  @Override
  public void startBundle(BundleContext bundleContext, Initializer initializer)
          throws Exception {
    // The callback and the two service types are handed to the initializer together, so the
    // callback's map is expected to hold an entry keyed by each listed class.
    initializer.waitForServices(
        new ServiceWaitCallbackImpl(),
        new Class[] {CommandInvoker.class, Notifier.class}
    );

  }

  @Override
  public void stop(BundleContext bundleContext) throws Exception {
    LOG.info("{}: stop", Activator.class.getName());
  }

  /**
   * Static nested class, so it holds no reference to the Activator and reaches the logger only
   * through the static field.
   */
  private static final class ServiceWaitCallbackImpl implements ServiceWaitCallback {

    @SuppressFBWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
    @Override
    public void servicesAvailable(final Map<Class, Object> objectMap,
            BundleContext bundleContext) throws Exception {
      LOG.info("{}: start", Activator.class.getName());
      // The cast relies on the map value for the CommandInvoker.class key being that service; a
      // missing entry would surface as a NullPointerException at the first call on it.
      CommandInvoker commandInvoker = (CommandInvoker) objectMap.get(CommandInvoker.class);
      // CommandHelper is set up before the listener registration below is invoked.
      CommandHelper.initialize(commandInvoker);

      CommsServices commsServices = new CommsServices();

      // Register for notification of vehicle connections
      commandInvoker.invoke(
          new RegisterPushNotificationListener(PushNotificationType.VEHICLE_CONNECTION,
              commsServices));
    }
  }
}
