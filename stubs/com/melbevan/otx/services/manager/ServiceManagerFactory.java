// Stand-in for the host platform's service-manager factory: hands out the stand-in service manager.
package com.melbevan.otx.services.manager;

import com.melbevan.otx.services.manager.exception.ServiceManagerNotFoundException;

public final class ServiceManagerFactory {

    private static final ServiceManagerFactory INSTANCE = new ServiceManagerFactory();
    private final ServiceManager serviceManager = new ServiceManager();

    private ServiceManagerFactory() {
    }

    public static ServiceManagerFactory getInstance() {
        return INSTANCE;
    }

    public ServiceManager getServiceManager() throws ServiceManagerNotFoundException {
        return serviceManager;
    }
}
