// Stand-in for the host platform's callback told when the services a bundle waits for are all registered.
package com.melbevan.otx.osgi.utils.async;

import java.util.Map;

import org.osgi.framework.BundleContext;

public interface ServiceWaitCallback {

    /**
     * Called once a service of each class waited for is registered.
     *
     * @param services each class waited for, mapped to its service object
     * @param bundleContext the context the services were found on
     * @throws Exception the callback's own failure (logged by the initializer)
     */
    @SuppressWarnings("rawtypes")
    void servicesAvailable(Map<Class, Object> services, BundleContext bundleContext) throws Exception;
}
