// Stand-in for the host platform's service waiter: waits on an OSGi BundleContext until services are registered.
package com.melbevan.otx.osgi.utils.async;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Waits, in a background thread, until a service of each requested class is registered in the OSGi framework of
 * the given bundle context, then calls the callback with those services. The thread ends when the context becomes
 * invalid (bundle or framework stopped) before that.
 */
public class Initializer {

    private static final Logger LOG = LoggerFactory.getLogger(Initializer.class);
    private static final long RECHECK_MS = 500;

    private final BundleContext bundleContext;

    public Initializer(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    /**
     * Starts waiting for the services; returns at once.
     *
     * @param callback told when every service is there
     * @param serviceClasses the service classes to wait for
     */
    public void waitForServices(ServiceWaitCallback callback, Class<?>... serviceClasses) {
        Thread waiter = new Thread(() -> waitAndCall(callback, serviceClasses),
                "Initializer-" + Arrays.toString(serviceClasses));
        waiter.setDaemon(true);
        waiter.start();
    }

    @SuppressWarnings("rawtypes")
    private void waitAndCall(ServiceWaitCallback callback, Class<?>[] serviceClasses) {
        Object lock = new Object();
        ServiceListener listener = event -> {
            synchronized (lock) {
                lock.notifyAll();
            }
        };
        try {
            bundleContext.addServiceListener(listener);
            Map<Class, Object> services;
            synchronized (lock) {
                while ((services = findAll(serviceClasses)) == null) {
                    lock.wait(RECHECK_MS);
                }
            }
            bundleContext.removeServiceListener(listener);
            LOG.debug("Services available: {}", services.keySet());
            callback.servicesAvailable(services, bundleContext);
        } catch (IllegalStateException e) {
            LOG.info("Stopped waiting for services {}: bundle context no longer valid",
                    Arrays.toString(serviceClasses));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LOG.error("Service wait callback failed", e);
        }
    }

    /** The services by class, or null while one of them is missing. */
    @SuppressWarnings("rawtypes")
    private Map<Class, Object> findAll(Class<?>[] serviceClasses) {
        Map<Class, Object> services = new LinkedHashMap<>();
        for (Class<?> serviceClass : serviceClasses) {
            ServiceReference<?> reference = bundleContext.getServiceReference(serviceClass.getName());
            Object service = reference == null ? null : bundleContext.getService(reference);
            if (service == null) {
                return null;
            }
            services.put(serviceClass, service);
        }
        return services;
    }
}
