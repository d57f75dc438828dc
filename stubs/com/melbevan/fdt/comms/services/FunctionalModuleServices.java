// Stand-in for the FDT comms layer's functional services: requests that every module of the vehicle answers.
package com.melbevan.fdt.comms.services;

import com.melbevan.etis.runtime.services.vehicle.comms.core.transaction.KeyedDataResponse;
import com.melbevan.fdt.comms.ModuleController;
import com.melbevan.fdt.comms.exceptions.FdtCommsException;

import java.util.List;

/** Functional DID reads through a {@link ModuleController} on a functional address. */
public final class FunctionalModuleServices {

    private static FunctionalModuleServices instance;

    private FunctionalModuleServices() {
    }

    public static synchronized FunctionalModuleServices getInstance() {
        if (instance == null) {
            instance = new FunctionalModuleServices();
        }
        return instance;
    }

    /** Drops the instance (the host does this when the comms are torn down). */
    public static synchronized void clear() {
        instance = null;
    }

    /**
     * Reads DIDs functionally, on the 29-bit (0x700) or 11-bit (0x7DF) functional address; both reach every module.
     * One response per answering module (address = node + 8); modules that do not hold a DID stay silent, as
     * ISO 14229 wants for functional requests; no answer at all is a NoResponseException.
     */
    public <T extends KeyedDataResponse> List<T> readDidByIdentifier(boolean twentyNineBit, Integer[] dids)
            throws FdtCommsException {
        int address = twentyNineBit ? ModuleController.FUNCTIONAL_29BIT : ModuleController.FUNCTIONAL_11BIT;
        return new ModuleController(address).readDidByIdentifier(dids);
    }
}
