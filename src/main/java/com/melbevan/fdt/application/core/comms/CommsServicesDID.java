/*
 * Overrides session creation to build the session from single-rate signals and rapid-rate packets,
 * a Time of 5 seconds, the INI stream buffer size, the given transmission-mode map and a true
 * flag. The session is assigned under sessionLock.
 */
package com.melbevan.fdt.application.core.comms;

import com.melbevan.etis.runtime.services.vehicle.comms.core.Time;
import com.melbevan.fdt.comms.exceptions.FdtCommsException;
import com.melbevan.otx.services.vehicle.model.Module;
import com.melbevan.otx.services.vehicle.model.mdx.TransmissionModeSupported;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class CommsServicesDID extends CommsServices {

    @Override public void createSession(Map<Module, TransmissionModeSupported> supportedTransmissionModesMap)
            throws FdtCommsException {
        synchronized (sessionLock) {
            session = getCommsService().createSession(getSingleRateSignals(), getRapidRatePackets(),
                    new Time(5L, TimeUnit.SECONDS), getSteamBufferSizeFromIniFile(),
                    supportedTransmissionModesMap, true);
        }
    }
}
