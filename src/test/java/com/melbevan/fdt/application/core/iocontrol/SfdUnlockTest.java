package com.melbevan.fdt.application.core.iocontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melbevan.etis.runtime.mdx.RoutineParam;
import com.melbevan.etis.runtime.services.vehicle.comms.core.data.RoutineParamValue;
import com.melbevan.etis.runtime.services.vehicle.comms.core.transaction.KeyedDataResponse;
import com.melbevan.etis.runtime.utils.io.ByteCollection;
import com.melbevan.etis.vehicle.manufacturer.VehicleManufacturer;
import com.melbevan.fdt.application.core.comms.CommsServicesReadPCM;
import com.melbevan.fdt.application.core.utils.Common;
import com.melbevan.fdt.comms.ModuleController;
import com.melbevan.fdt.hmi.core.application.HmiComplexToolApplication;
import com.melbevan.otx.services.vehicle.model.Module;
import com.melbevan.otx.services.vehicle.model.Parameter;
import com.melbevan.otx.services.vehicle.model.Signal;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.HostFixture;
import standin.SimulatedModule;
import standin.StandInHost;

/**
 * SFD token unlocks, the gateway filter they switch, and the VW data-logger flow that unlocks
 * modules and locks them again.
 */
class SfdUnlockTest {

    private static final int PCM = HostFixture.PCM;
    /** The VW gateway; NodeToSFDAddress.json gives it the SFD address 0001. */
    private static final int GATEWAY = 0x17FC0076;
    /**
     * Byte [1] of this DID holds the filter state: 1 for on, 0 for off.
     */
    private static final int FILTER_STATUS = 0x539B;

    private Module pcm;
    private Module gatewayModule;
    private SimulatedModule ecu;
    private SimulatedModule gateway;
    private CommsServicesReadPCM comms;

    @BeforeEach
    void setUp() {
        pcm = HostFixture.setUp();
        Common.clearMdxHelperCache();
        ecu = StandInHost.vehicle.module(PCM).did(0x0174, 0x00, 0x00, 0x00);
        gatewayModule = HostFixture.addModule(GATEWAY, "GWM", "VW_GGDS");
        gateway = StandInHost.vehicle.module(GATEWAY).did(FILTER_STATUS, 0x00, 0x01, 0x00, 0x00)
                .did(0x031D, 0x01).did(0x0BEE, 0x01);
        // Writing either DID changes byte [1] of the filter status DID, which the filter tests
        // read back.
        gateway.writeEffects.put(0x031D, new int[] {FILTER_STATUS, 1});
        gateway.writeEffects.put(0x0BEE, new int[] {FILTER_STATUS, 1});
        comms = new CommsServicesReadPCM();
        comms.setComplexToolApplication(new HmiComplexToolApplication());
    }

    @Test
    void requestSecurityAccessChoosesSfdTokenOrSeedKey() {
        HostFixture.addModule(0x726, "ABS", "GGDS");
        SimulatedModule abs = StandInHost.vehicle.module(0x726);
        DiagSessionSecurityManager manager = new DiagSessionSecurityManager();

        // PCM ends SFD-unlocked, while ABS at 0x726 ends at seed-key level 3.
        assertTrue(manager.requestSecurityAccess(PCM, comms.getSuperModuleController(PCM)));
        assertTrue(ecu.sfdUnlocked);
        assertTrue(manager.requestSecurityAccess(0x726, comms.getSuperModuleController(0x726)));
        assertEquals(3, abs.unlockedLevel);
    }

    @Test
    void requestSecuritySfdUnlocksWithTheToken() {
        assertTrue(new DiagSessionSecurityManager().requestSecuritySFD(GATEWAY, comms.getSuperModuleController(GATEWAY)));
        assertTrue(gateway.sfdUnlocked);
        // The token request carries the SFD address that NodeToSFDAddress.json gives the gateway.
        assertTrue(StandInHost.sent.toString().contains("address=0001"));
    }

    @Test
    void refusedTokenOrChallengeLeavesTheEcuLocked() {
        DiagSessionSecurityManager manager = new DiagSessionSecurityManager();
        SuperModuleController controller = comms.getSuperModuleController(PCM);
        StandInHost.refuseEcuToken = true;
        assertFalse(manager.requestSecuritySFD(PCM, controller));
        // The PCM's token request carries address 2016.
        assertTrue(StandInHost.sent.toString().contains("address=2016"));

        StandInHost.refuseEcuToken = false;
        // After a token succeeds, an NRC on the challenge routine is still reported, and the ECU
        // stays locked.
        ecu.nrcs.put(SimulatedModule.ROUTINE_SFD_CHALLENGE, 0x22);
        assertFalse(manager.requestSecuritySFD(PCM, controller));
        assertEquals(0x22, controller.getNrcOrError().getNegResCode());
        assertFalse(ecu.sfdUnlocked);
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void tokenResponseWithoutItsDataFailsTheSfdRequest() {
        ModuleController tokenWithoutData = new ModuleController(PCM) {
            @Override
            public <T extends KeyedDataResponse> List<T> routineStartSequenceOf(int routineId, Map<String, ?> params) {
                // The response names RoutineStatusRecord but has empty data and an empty value
                // map. That must fail the request rather than unlock.
                return List.of((T) new KeyedDataResponse<RoutineParam, RoutineParamValue>(PCM + 8, true,
                        new ByteCollection(), Map.of()) {
                    @Override
                    public Set<RoutineParam> getDataKeys() {
                        return Set.of(new RoutineParam("RoutineStatusRecord"));
                    }
                });
            }
        };
        assertFalse(new DiagSessionSecurityManager().requestSecuritySFD(PCM,
                new SuperModuleController(PCM, tokenWithoutData, false)));
    }

    @Test
    void filterIsSwitchedOffAndOnAfterTheSfdUnlock() {
        FilterConfiguration filter = new FilterConfiguration();
        SuperModuleController controller = comms.getSuperModuleController(GATEWAY);

        // Deactivation writes the filter byte to 0 and activation writes it back to 1. The token
        // request carries the VIN.
        assertTrue(filter.requestFilterDeactivation(GATEWAY, controller));
        assertEquals(0, gateway.dids.get(FILTER_STATUS)[1]);
        assertTrue(filter.requestFilterActivation(GATEWAY, controller));
        assertEquals(1, gateway.dids.get(FILTER_STATUS)[1]);
        assertTrue(StandInHost.sent.toString().contains("vin=" + HostFixture.VIN));
    }

    @Test
    void filterAlreadySetOrRefusedTokenOrLockedWrite() {
        FilterConfiguration filter = new FilterConfiguration();
        SuperModuleController controller = comms.getSuperModuleController(GATEWAY);
        // The filter is already on, so activation succeeds without sending anything.
        assertTrue(filter.requestFilterActivation(GATEWAY, controller));
        assertTrue(StandInHost.sent.isEmpty());

        StandInHost.refuseEcuToken = true;
        // A refused token gives NRC 0x35, keeps the filter on and leaves the gateway locked.
        assertFalse(filter.requestFilterDeactivation(GATEWAY, controller));
        assertEquals(0x35, controller.getNrcOrError().getNegResCode());
        assertEquals(1, gateway.dids.get(FILTER_STATUS)[1]);
        assertFalse(gateway.sfdUnlocked);

        // Writing the filter without an unlock is refused with 0x33.
        assertFalse(filter.writeFilterDeactivation(controller));
        assertEquals(0x33, controller.getNrcOrError().getNegResCode());
    }

    /**
     * Makes the vehicle VW and sets the gateway's DATALOGGER_SFD_CHECK. Each module gets an
     * ECU_PROTECT_TYPE signal on bits 0x10–0x17 of DID 0x0174.
     */
    private ModuleSFDSecurityManager vwDataLogger(boolean sfdCheck, Module... modules) {
        StandInHost.vehicleData.setVehicleManufacturer(VehicleManufacturer.VW);
        gatewayModule.setParameters(Set.of(new Parameter("DATALOGGER_SFD_CHECK", "String", String.valueOf(sfdCheck))));
        for (Module module : modules) {
            StandInHost.moduleSignals.put(module.getNodeAddress(), List.of(new Signal(1, 0x0174, "ECU_PROTECT_TYPE",
                    0x10, 0x17, module.getSpec(), module, Set.of(), "Protection", "")));
        }
        return new ModuleSFDSecurityManager(comms);
    }

    @Test
    void sfdModulesAreUnlockedForTheSessionAndLockedAgain() {
        Module abs = HostFixture.addModule(0x713, "ABS", "VW_GGDS");
        SimulatedModule absEcu = StandInHost.vehicle.module(0x713).did(0x0174, 0x00, 0x00, 0x00);
        // ABS fails its challenge, and ACC is excluded with DATALOGGER_SKIP_SFD.
        absEcu.nrcs.put(SimulatedModule.ROUTINE_SFD_CHALLENGE, 0x22);
        Module bcm = HostFixture.addModule(0x714, "BCM", "VW_GGDS");
        StandInHost.vehicle.module(0x714).did(0x0174, 0x01, 0x00, 0x00);
        Module acc = HostFixture.addModule(0x715, "ACC", "VW_GGDS");
        acc.setParameters(Set.of(new Parameter("DATALOGGER_SKIP_SFD", "String", "true")));
        SimulatedModule accEcu = StandInHost.vehicle.module(0x715).did(0x0174, 0x00, 0x00, 0x00);
        ModuleSFDSecurityManager manager = vwDataLogger(true, pcm, abs, bcm, acc);

        String shown = HostFixture.shownOnScreen(() -> manager.performSecurityRequest(List.of(pcm, abs, bcm, acc)));
        assertTrue(ecu.sfdUnlocked);
        assertFalse(absEcu.sfdUnlocked);
        assertFalse(accEcu.sfdUnlocked);
        // After the run the filter is off and the PCM is back in the default session. Only ABS is
        // listed as failed.
        assertEquals(0, gateway.dids.get(FILTER_STATUS)[1]);
        assertEquals(SimulatedModule.SESSION_DEFAULT, ecu.session);
        assertTrue(shown.contains("sfd.failed.modules.message1\nABS" + System.lineSeparator()));

        // Locking relocks both the unlocked PCM and the gateway.
        manager.lockSFDModules();
        assertFalse(ecu.sfdUnlocked);
        assertFalse(gateway.sfdUnlocked);
    }

    @Test
    void sfdUnlockOnlyWhenTheGatewayAsksAndFailsWithTheFilterOn() {
        // An SFD check of false, or a manufacturer other than VW, sends nothing at all.
        vwDataLogger(false, pcm).performSecurityRequest(List.of(pcm));
        StandInHost.vehicleData.setVehicleManufacturer(VehicleManufacturer.FORD);
        gatewayModule.setParameters(Set.of(new Parameter("DATALOGGER_SFD_CHECK", "String", "true")));
        new ModuleSFDSecurityManager(comms).performSecurityRequest(List.of(pcm));
        assertTrue(StandInHost.sent.isEmpty());

        // When the token is refused the filter stays on and PCM is listed as failed.
        StandInHost.refuseEcuToken = true;
        ModuleSFDSecurityManager manager = vwDataLogger(true, pcm);
        String shown = HostFixture.shownOnScreen(() -> manager.performSecurityRequest(List.of(pcm)));
        assertFalse(ecu.sfdUnlocked);
        assertEquals(1, gateway.dids.get(FILTER_STATUS)[1]);
        assertTrue(shown.contains("sfd.failed.modules.message1\nPCM"));
    }
}
