// Stand-in for the host platform's service manager: hands out the host's services (the stand-in Comms).
package com.melbevan.otx.services.manager;

import com.melbevan.fdt.comms.Comms;
import com.melbevan.otx.services.manager.exception.ServiceNotAvailableException;

import standin.StandInHost;

/**
 * Hands out the services held in {@code StandInHost.services}. The comms service is made there on first request
 * (one {@link Comms} per run, until {@code StandInHost.reset()}); a test may put its own service objects there.
 */
public class ServiceManager {

    public <T> T getService(Class<T> serviceClass) throws ServiceNotAvailableException {
        synchronized (StandInHost.services) {
            Object service = StandInHost.services.get(serviceClass);
            if (service == null && serviceClass == Comms.class) {
                service = new Comms();
                StandInHost.services.put(serviceClass, service);
            }
            if (service == null) {
                throw new ServiceNotAvailableException("Service not available: " + serviceClass.getName());
            }
            return serviceClass.cast(service);
        }
    }
}
