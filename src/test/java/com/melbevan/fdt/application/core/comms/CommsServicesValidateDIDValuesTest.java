package com.melbevan.fdt.application.core.comms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melbevan.dsp.domain.vehicle.data.module.did.DataType;
import com.melbevan.dsp.domain.vehicle.data.module.did.NumericDidParameter;
import com.melbevan.dsp.domain.vehicle.module.did.Subfield;
import com.melbevan.etis.runtime.mdx.Did;
import com.melbevan.fdt.application.core.utils.Common;
import com.melbevan.fdt.comms.ModuleController;
import com.melbevan.fdt.hmi.core.application.HmiComplexToolApplication;
import com.melbevan.otx.services.mdx.MdxHelper;
import com.melbevan.otx.services.vehicle.model.Module;
import com.melbevan.otx.services.vehicle.model.Signal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.HostFixture;
import standin.SimulatedModule;
import standin.StandInHost;

/** PCM supply voltage and the number of DIDs the PCM takes in one request. */
class CommsServicesValidateDIDValuesTest {

    /**
     * Identifier of the supply-voltage DID, used both in the subfield and on the simulated ECU.
     */
    private static final int VPWR = 0xF442;

    private Module pcm;
    private SimulatedModule ecu;

    @BeforeEach
    void setUp() {
        pcm = HostFixture.setUp();
        ecu = StandInHost.vehicle.find(HostFixture.PCM);
        // The node address is held by the CommsServicesReadPCM class rather than an instance, so
        // it is set again before every case.
        CommsServicesReadPCM.setKeystateNodeAddr(HostFixture.PCM);
        Common.clearMdxHelperCache();
    }

    @AfterEach
    void tearDown() {
        Common.clearMdxHelperCache();
    }

    private static CommsServicesValidateDIDValues services() {
        CommsServicesValidateDIDValues services = new CommsServicesValidateDIDValues();
        services.setComplexToolApplication(new HmiComplexToolApplication());
        return services;
    }

    @Test
    void readsThePcmSupplyVoltage() {
        StandInHost.dspSubfields.put(HostFixture.PCM, Map.of("VPWR",
                new Subfield(new Did(VPWR, 2), "VPWR", 0, 15, DataType.UNSIGNED, new NumericDidParameter("V", 1, 1000, 0))));
        // The bytes 0x30 0xD4 form 12500 over bits 0 to 15; with the subfield's factors 1 and
        // 1000, 12.5 is expected.
        ecu.did(VPWR, 0x30, 0xD4);
        assertEquals(12.5, services().getDIDValue(), 1e-9);
    }

    @Test
    void supplyVoltageReadErrors() {
        CommsServicesValidateDIDValues services = services();
        // Without a VPWR subfield the result is -2; once the PCM is removed from the vehicle it
        // becomes -1.
        assertEquals(-2, services.getDIDValue());
        StandInHost.vehicle.modules().remove(HostFixture.PCM);
        assertEquals(-1, services.getDIDValue());
        // With fake.connection set, a value in the range 0 up to but not including 10 comes back
        // even though the PCM is gone.
        StandInHost.systemProperties.put("fake.connection", "true");
        double fake = services.getDIDValue();
        assertTrue(fake >= 0 && fake < 10);
        // With no modules known to the host, a new instance also gets -1.
        StandInHost.modules.clear();
        assertEquals(-1, services().getDIDValue());
    }

    @Test
    void findsHowManyDidsThePcmTakesInOneRequest() throws Exception {
        // The MDX allows 5 elements per request, while the simulated PCM answers at most 3.
        StandInHost.mdxHelpers.put(HostFixture.PCM, new MdxHelper("PCM.mdx").setMaxElementsInRequest(5));
        ecu.maxDidsPerRead = 3;
        CommsServicesValidateDIDValues services = services();
        List<Signal> signals = new ArrayList<>();
        // Six DIDs from 0xDD00 to 0xDD05, each answering one byte, plus a duplicate of the first
        // signal, so there are more DIDs than either limit.
        for (int did = 0xDD00; did < 0xDD06; did++) {
            ecu.did(did, 0x01);
            signals.add(new Signal(did, did, "S" + did, 0, 7, "GGDS", pcm, null, "signal", null));
        }
        signals.add(signals.get(0));
        services.setSingleRateSignals(signals);
        ModuleController controller = services.getModuleController(HostFixture.PCM);
        // The PCM's limit of 3 is found below the MDX limit of 5.
        assertEquals(3, services.performDownDecrementStrategy(controller));

        ecu.maxDidsPerRead = 1;
        // The same controller is reused and the result follows the ECU's current limit, so each
        // call probes the module again.
        assertEquals(1, services.performDownDecrementStrategy(controller));
        ecu.maxDidsPerRead = 0;
        // With the ECU limit at 0 the MDX value of 5 is expected back; with fake.connection set, 0
        // is expected.
        assertEquals(5, services.performDownDecrementStrategy(controller));
        StandInHost.systemProperties.put("fake.connection", "true");
        assertEquals(0, services.performDownDecrementStrategy(controller));
    }
}
