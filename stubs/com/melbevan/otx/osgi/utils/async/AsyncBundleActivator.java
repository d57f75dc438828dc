// Stand-in for the host platform's asynchronous bundle activator: starts a bundle once its services are there.
package com.melbevan.otx.osgi.utils.async;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * A {@link BundleActivator} whose {@link #start(BundleContext)} hands the bundle an {@link Initializer} on the
 * bundle's context; the bundle uses it to wait for the services it needs.
 */
public abstract class AsyncBundleActivator implements BundleActivator {

    @Override
    public void start(BundleContext bundleContext) throws Exception {
        startBundle(bundleContext, new Initializer(bundleContext));
    }

    /**
     * Starts the bundle.
     *
     * @param bundleContext the bundle's context
     * @param initializer waits for services on that context
     * @throws Exception when the bundle cannot start
     */
    public abstract void startBundle(BundleContext bundleContext, Initializer initializer) throws Exception;
}
