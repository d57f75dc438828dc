/*
 * Tests the CommsServicesReadPCM reads against the PCM held in StandInHost. These cover key-state
 * module loading per manufacturer, RPM, ignition, diagnostic session, power pack, hybrid and plain
 * DID reads, and MDX issue reports. Most reads run through both services(false) and services(true)
 * to check that the data-neutral path gives the same value or its own error code. The key-state
 * and diag-session addresses are static on CommsServicesReadPCM, and the not-responded list lives
 * in ToolboxManagerSingleton. For that reason setUp sets them and restoreStatics reruns setUp and
 * loadPCMModule after every test.
 */
package com.melbevan.fdt.application.core.comms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melbevan.etis.runtime.mdx.resolver.MdxResolutionException;
import com.melbevan.etis.vehicle.manufacturer.VehicleManufacturer;
import com.melbevan.etis.vehicle.manufacturer.VehicleProgram;
import com.melbevan.fdt.hmi.core.application.HmiComplexToolApplication;
import com.melbevan.fdt.hmi.host.moduletoolbox.ToolboxManagerSingleton;
import com.melbevan.otx.services.vehicle.model.Module;
import com.melbevan.otx.services.vehicle.model.Parameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.HostFixture;
import standin.SimulatedModule;
import standin.StandInHost;

/** PCM key state, RPM, ignition, diag session, power pack, hybrid and DID reads, MDX and data-neutral. */
class CommsServicesReadPCMTest {

    private static final int BCM = 0x726;

    private Module pcm;
    private SimulatedModule ecu;

    @BeforeEach
    void setUp() {
        pcm = HostFixture.setUp();
        ecu = StandInHost.vehicle.find(HostFixture.PCM);
        StandInHost.systemProperties.put("keystate.retry.timeout", "10");
        // A previous test can leave the static key-state address at another module, e.g. 0x7E2 or
        // 0x17FC0076 below, so it is reset to the PCM.
        CommsServicesReadPCM.setKeystateNodeAddr(HostFixture.PCM);
        ToolboxManagerSingleton.getInstance().getNotRespondedModulesList().clear();
    }

    /** Leaves the static key-state and diag-session addresses and the not-responded list as a Ford PCM gives them. */
    @AfterEach
    void restoreStatics() {
        // setUp resets the host first, so loadPCMModule runs against the plain PCM instead of the
        // modules this test left.
        setUp();
        services(false).loadPCMModule();
    }

    private static CommsServicesReadPCM services(boolean dataNeutral) {
        // Each call builds a fresh instance bound to a new application; dataNeutral picks one of
        // the two read paths compared throughout.
        CommsServicesReadPCM services = new CommsServicesReadPCM();
        services.setComplexToolApplication(new HmiComplexToolApplication());
        services.useDataNeutralSupport(dataNeutral);
        return services;
    }

    private static void vehicleOf(VehicleManufacturer manufacturer, VehicleProgram program) {
        StandInHost.vehicleData.setVehicleManufacturer(manufacturer);
        StandInHost.vehicleData.setVehicleProgram(program);
    }

    @Test
    void findsThePcmAndItsDiagSessionDid() {
        // A KEY_ON_SCREEN parameter on the PCM supplies the screen name; an unknown key gives an
        // empty string.
        pcm.setParameters(Set.of(new Parameter("KEY_ON_SCREEN", "String", "KeyOnScreen")));
        CommsServicesReadPCM services = services(false);
        assertTrue(services.loadPCMModule());
        // With the default manufacturer the key-state address stays 0x7E0 and the diag-session DID
        // is D100.
        assertEquals(0x7E0, CommsServicesReadPCM.getKeystateNodeAddr());
        assertEquals(0xD100, CommsServicesReadPCM.getDiagSessionAddr());
        assertEquals("KeyOnScreen", services.getKeyStateScreenName("KEY_ON_SCREEN"));
        assertEquals("", services.getKeyStateScreenName("OTHER"));
    }

    @Test
    void keyStateModuleFollowsTheManufacturer() {
        // For this manufacturer the diag-session DID becomes F197 and isJmc turns true. For
        // program JMC_V837 the key state moves to the SOBDM module at 0x7E2.
        vehicleOf(VehicleManufacturer.JMC, VehicleProgram.UNKNOWN);
        assertTrue(services(false).loadPCMModule());
        assertEquals(0xF197, CommsServicesReadPCM.getDiagSessionAddr());
        assertTrue(CommsServicesReadPCM.isJmc());

        vehicleOf(VehicleManufacturer.JMC, VehicleProgram.JMC_V837);
        HostFixture.addModule(0x7E2, "SOBDM", "JMC_GGDS_4");
        assertTrue(services(false).loadPCMModule());
        assertEquals(0x7E2, CommsServicesReadPCM.getKeystateNodeAddr());

        CommsServicesReadPCM.setKeystateNodeAddr(HostFixture.PCM);
        vehicleOf(VehicleManufacturer.VW, VehicleProgram.UNKNOWN);
        StandInHost.modules.clear();
        // With only an ECM at 0x17FC0076 listed, that module becomes the key-state node.
        HostFixture.addModule(0x17FC0076, "ECM", "VW_GGDS");
        assertTrue(services(false).loadPCMModule());
        assertEquals(0x17FC0076, CommsServicesReadPCM.getKeystateNodeAddr());
        assertEquals(0xF197, CommsServicesReadPCM.getDiagSessionAddr());
        assertTrue(CommsServicesReadPCM.isVw());

        StandInHost.modules.clear();
        CommsServicesReadPCM none = services(false);
        // With no modules nothing loads: the diag-session address falls to 0, and screen names are
        // empty. The RPM read returns -1 and logs that the PCM could not be loaded.
        assertFalse(none.loadPCMModule());
        assertEquals(0, CommsServicesReadPCM.getDiagSessionAddr());
        assertEquals("", none.getKeyStateScreenName("KEY_ON_SCREEN"));
        assertEquals(-1, none.getRPMKSM());
        assertTrue(StandInHost.authorLog.toString().contains("RPM KSM: Couldn't load PCM Module"));
    }

    @Test
    void readsRpmFromThePcm() {
        ecu.did(0xF40C, 0x0C, 0x80);
        // Bytes 0C 80 of F40C read as 800 rpm on both paths.
        assertEquals(800, services(false).getRPMKSM());
        assertEquals(800, services(true).getRPMKSM());
    }

    @Test
    void rpmReadErrors() {
        ecu.nrcs.put(0xF40C, 0x22);
        // The RPM read returns -2 for a negative response, OTA_NEGATIVERESPONSE_RPM_VAL for NRC
        // F0, and -1 when the PCM is gone, without asking for a retry. Once the device is
        // disconnected it returns CANCEL_DEVICE_RPM_VAL on both paths.
        assertEquals(-2, services(false).getRPMKSM());
        assertEquals(-2, services(true).getRPMKSM());
        ecu.nrcs.put(0xF40C, 0xF0); // OTA update in progress: the user is told
        assertEquals(CommsServicesReadPCM.OTA_NEGATIVERESPONSE_RPM_VAL, services(false).getRPMKSM());

        StandInHost.vehicle.modules().remove(HostFixture.PCM);
        CommsServicesReadPCM services = services(false);
        assertEquals(-1, services.getRPMKSM());
        assertFalse(services.isRetryRPM());

        StandInHost.vehicle.deviceConnected = false;
        assertEquals(CommsServicesReadPCM.CANCEL_DEVICE_RPM_VAL, services(false).getRPMKSM());
        assertEquals(CommsServicesReadPCM.CANCEL_DEVICE_RPM_VAL, services(true).getRPMKSM());
    }

    @Test
    void readsTheIgnitionState() {
        // For DID A45F, first byte 80 or 02 reads as ON and 01 followed by FF reads as OFF. The ON
        // read also logs an INFO line.
        ecu.did(0xA45F, 0x80, 0, 0, 0);
        assertEquals(IgnitionState.ON, services(false).readIgnitionPid(0));
        assertEquals(IgnitionState.ON, services(true).readIgnitionPid(0));
        assertTrue(StandInHost.authorLog.contains("INFO G1000002: KSM: Ignition state is on."));
        ecu.did(0xA45F, 0x02, 0, 0, 0);
        assertEquals(IgnitionState.ON, services(false).readIgnitionPid(0));
        ecu.did(0xA45F, 0x01, 0xFF, 0, 0);
        assertEquals(IgnitionState.OFF, services(false).readIgnitionPid(0));
        // readIgnitionPidDataneutral is the data-neutral read on its own and agrees with the plain
        // one.
        assertEquals(IgnitionState.OFF, services(true).readIgnitionPidDataneutral());
    }

    @Test
    void ignitionReadErrors() {
        ecu.nrcs.put(0xA45F, 0x22);
        // An NRC gives NEGATIVE_RESPONSE and a missing PCM gives NO_RESPONSE on both paths. With
        // fake.connection true the plain read reports ON even without the PCM.
        assertEquals(IgnitionState.NEGATIVE_RESPONSE, services(false).readIgnitionPid(0));
        assertEquals(IgnitionState.NEGATIVE_RESPONSE, services(true).readIgnitionPid(0));
        StandInHost.vehicle.modules().remove(HostFixture.PCM);
        assertEquals(IgnitionState.NO_RESPONSE, services(false).readIgnitionPid(0));
        assertEquals(IgnitionState.NO_RESPONSE, services(true).readIgnitionPid(0));
        StandInHost.systemProperties.put("fake.connection", "true");
        assertEquals(IgnitionState.ON, services(false).readIgnitionPid(0));
    }

    @Test
    void findsWhichModulesAnswerTheDiagSessionRead() {
        Module bcm = HostFixture.addModule(BCM, "BCM", "GGDS");
        // D100 value 01 is the PCM's session. The functional read returns it and notes that a
        // module answered, though the BCM gives no D100.
        ecu.did(0xD100, 0x01);
        CommsServicesReadPCM services = services(false);
        services.loadPCMModule();
        services.setSelectedModules(new ArrayList<>(List.of(bcm, pcm)));
        assertEquals(1, services.readDiagSessionFunctional());
        assertTrue(services.isAtleastOneModuleResponded());

        CommsServicesReadPCM dataNeutral = services(true);
        // The data-neutral path reads only the session of the module under test.
        dataNeutral.setCurrentModuleUnderTest(pcm);
        assertEquals(1, dataNeutral.getDiagSessionValue());
        assertTrue(dataNeutral.isAtleastOneModuleResponded());
    }

    @Test
    void diagSessionReadErrors() {
        Module bcm = HostFixture.addModule(BCM, "BCM", "GGDS");
        CommsServicesReadPCM services = services(false);
        services.loadPCMModule();
        services.setSelectedModules(new ArrayList<>(List.of(pcm)));
        // With no answer to D100 the read gives -1 and no module counts as responded.
        assertEquals(-1, services.readDiagSessionFunctional());
        assertFalse(services.isAtleastOneModuleResponded());

        // only the PCM answers while the BCM is tested: the user is told it does not respond
        ecu.did(0xD100, 0x01);
        StandInHost.vehicle.modules().remove(BCM);
        services.setSelectedModules(new ArrayList<>(List.of(bcm)));
        assertEquals(-1, services.readDiagSessionFunctional());
        assertTrue(services.isAtleastOneModuleResponded());
        CommsServicesReadPCM dataNeutral = services(true);
        dataNeutral.setCurrentModuleUnderTest(bcm);
        assertEquals(-1, dataNeutral.getDiagSessionValue());
        // The BCM that gave no answer is recorded in the ToolboxManagerSingleton not-responded
        // list.
        assertEquals(List.of(BCM), ToolboxManagerSingleton.getInstance().getNotRespondedModulesList());
        assertEquals(-1, services(false).getDiagSessionValue());

        StandInHost.vehicle.deviceConnected = false;
        // A disconnected device gives CANCEL_DEVICE_RPM_VAL on both diag-session reads.
        assertEquals(CommsServicesReadPCM.CANCEL_DEVICE_RPM_VAL, dataNeutral.getDiagSessionValue());
        assertEquals(CommsServicesReadPCM.CANCEL_DEVICE_RPM_VAL, services.readDiagSessionFunctional());
    }

    @Test
    void readsThePowerPack() {
        ecu.did(0x599, 0x03);
        // Power pack DID 0599 value 03 reads as 3. Without that DID the plain read gives -2 and
        // the data-neutral read -1; without the PCM the plain read gives -1.
        assertEquals(3, services(false).readPowerPackDID());
        assertEquals(3, services(true).getPWRPACKDIDValue());
        ecu.dids.remove(0x599);
        assertEquals(-2, services(false).readPowerPackDID());
        assertEquals(-1, services(true).getPWRPACKDIDValue());
        StandInHost.vehicle.modules().remove(HostFixture.PCM);
        assertEquals(-1, services(false).readPowerPackDID());
    }

    @Test
    void detectsAHybrid() {
        CommsServicesReadPCM services = services(false);
        // Without F49A the vehicle is not hybrid. Bytes 00 10 make determineHybrid true, and
        // CommsServicesValidateDIDValues.checkHybrid gives the same answer for the same vehicle.
        assertFalse(services.determineHybrid());
        ecu.did(0xF49A, 0x00, 0x10);
        assertTrue(services.determineHybrid());
        CommsServicesValidateDIDValues validate = new CommsServicesValidateDIDValues();
        validate.setComplexToolApplication(new HmiComplexToolApplication());
        assertTrue(validate.checkHybrid());
    }

    @Test
    void readsADid() {
        ecu.did(0xF40C, 0x0C, 0x80);
        CommsServicesReadPCM services = services(false);
        // readDid returns the scaled value, 800 for F40C. It gives -1 both for a DID the PCM lacks
        // and for a BCM address with no module added.
        assertEquals(800, services.readDid(HostFixture.PCM, 0xF40C));
        assertEquals(-1, services.readDid(HostFixture.PCM, 0xF40D));
        assertEquals(-1, services.readDid(BCM, 0xF40C));
    }

    @Test
    void reportsAnMdxDataIssue() {
        CommsServicesReadPCM services = services(false);
        services.submitMdxDataIssue(new Exception("no scaling", new MdxResolutionException("DID F40C")));
        services.submitMdxDataIssue(new Exception("x", new MdxResolutionException("SERVICE[NUMBER='34'] F40C")));
        // The two reports together leave three author-log entries: the first an ERROR for data and
        // the third a DATA_FATAL_ERROR/MDX app error.
        assertEquals(3, StandInHost.authorLog.size());
        assertTrue(StandInHost.authorLog.get(0).startsWith("ERROR G1000002: MDX error for data"));
        assertTrue(StandInHost.authorLog.get(2).startsWith("APP_ERROR G1000002: DATA_FATAL_ERROR/MDX"));
    }
}
