package com.melbevan.fdt.application.core.utils;

import com.melbevan.otx.services.vehicle.model.Module;
import com.melbevan.otx.services.vehicle.model.Parameter;
import com.melbevan.otx.services.vehicle.model.Signal;

/**
 * Reads the MML parameters of a module and the MDL parameters of a signal.
 */
public final class CommonParamUtils {

    private CommonParamUtils() {
    }

    /**
     * @return the value of the module's parameter, or "" when it has none
     */
    public static String getModuleParameter(Module module, String paramName) {
        return valueOf(module.getParameter(paramName));
    }

    /**
     * @return the value of the signal's parameter, or "" when it has none
     */
    public static String getSignalParameter(Signal signal, String paramName) {
        return valueOf(signal.getParameter(paramName));
    }

    private static String valueOf(Parameter parameter) {
        return parameter != null && parameter.getValue() != null ? parameter.getValue() : "";
    }
}
