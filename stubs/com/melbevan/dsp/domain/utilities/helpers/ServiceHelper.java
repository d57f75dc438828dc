// Stand-in for the data-neutral (DSP) domain's service locator: hands out the stand-in services.
package com.melbevan.dsp.domain.utilities.helpers;

import com.melbevan.dsp.domain.application.services.ServiceProcessorImpl;
import com.melbevan.dsp.domain.vehicle.services.ServiceProcessor;

import java.lang.reflect.Modifier;

public final class ServiceHelper {

    private ServiceHelper() {
    }

    /**
     * The {@link ServiceProcessorImpl} singleton for {@link ServiceProcessor}; for any other concrete class a new
     * instance made with its no-arg constructor. An interface or abstract class with no stand-in is refused.
     */
    public static <T> T getService(Class<T> serviceClass) {
        if (serviceClass == ServiceProcessor.class || serviceClass == ServiceProcessorImpl.class) {
            return serviceClass.cast(ServiceProcessorImpl.getSingleton(null));
        }
        if (serviceClass.isInterface() || Modifier.isAbstract(serviceClass.getModifiers())) {
            throw new IllegalArgumentException("No stand-in service for " + serviceClass.getName());
        }
        try {
            return serviceClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the service " + serviceClass.getName(), e);
        }
    }
}
