/*
 * Exercises input/output control of a module's DID through BaseAppServices and its
 * SuperModuleController and SuperDidController, the seed-key unlock done by SecurityRequest, VW IO
 * record parsing in VwIOHelper and the protocol and network mappings in DSPServiceUtils. Each test
 * runs against a SimulatedModule at the PCM node with one two-byte DID and checks what that module
 * saw: its session, its unlocked level and the value and mask held as an override. Masks and
 * values are hex strings read by ByteCollection.parse; a signal's current value is its value under
 * its mask, and a DID's final mask and value combine the signals controlled on it.
 */
package com.melbevan.fdt.application.core.iocontrol;

import static com.melbevan.etis.runtime.utils.io.ByteCollection.parse;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertThrowsExactly;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.NegativeResponseException;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.comms.uds.NegativeResponseCode;
import com.melbevan.dsp.domain.vehicle.services.DiagSessionInput.Session;
import com.melbevan.etis.runtime.mdx.DidType;
import com.melbevan.fdt.application.core.app.base.BaseAppServices;
import com.melbevan.fdt.application.core.utils.Common;
import com.melbevan.fdt.comms.types.SessionName;
import com.melbevan.fdt.hmi.core.application.HmiComplexToolApplication;
import com.melbevan.fdt.hmi.core.commands.CommandHelper;
import com.melbevan.otx.command.Command;
import com.melbevan.otx.services.mdx.MdxHelper;
import com.melbevan.otx.services.security.command.KeyFromSeedRequest;
import com.melbevan.otx.services.security.command.KeyFromSeedResponse;
import com.melbevan.otx.services.security.exception.SecurityServiceException;
import com.melbevan.otx.services.vehicle.model.Module;
import com.melbevan.otx.services.vehicle.model.Parameter;
import com.melbevan.otx.services.vehicle.model.Signal;
import com.melbevan.service.vehicle.topology.node.NetworkType;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.HostFixture;
import standin.SimulatedModule;
import standin.StandInCommandInvoker;
import standin.StandInHost;

class IoControlTest {

    private static final int PCM = HostFixture.PCM;
    /**
     * The one DID every signal here lives in; it is also the key of the module's override map and
     * of its NRC map for the control request.
     */
    private static final int DID = 0xDD01;

    private Module pcm;
    private SimulatedModule ecu;

    @BeforeEach
    void setUp() {
        pcm = HostFixture.setUp();
        Common.clearMdxHelperCache();
        // The MDX helper cache and the stored VW values are reached through static calls, so both
        // are cleared before each test.
        VwIOHelper.getStoredValues().clear();
        // The module answers the DID with two zero bytes, matching the size 2 given to the MDX
        // helper below.
        ecu = StandInHost.vehicle.module(PCM).did(DID, 0x00, 0x00);
        // BITMAPPED lets final values combine the signals of the DID; the NUMERIC case later does
        // not.
        StandInHost.mdxHelpers.put(PCM, new MdxHelper("MDX-PCM").addDid(DID, 2, DidType.BITMAPPED));
    }

    /**
     * Every signal sits in DID on the PCM module; lsb and msb are bit positions in the DID's data,
     * and the parameters carry records such as DATALOGGER_IO_DATA.
     */
    private Signal signal(String id, int lsb, int msb, String spec, Parameter... parameters) {
        return new Signal(lsb, DID, id, lsb, msb, spec, pcm, Set.of(parameters), id, "");
    }

    /**
     * Mask and value are parsed as hex bytes, so 00F0 is two bytes.
     */
    private static SuperSignal superSignal(Signal signal, String mask, String value) {
        SuperSignal superSignal = new SuperSignal(signal);
        superSignal.setMask(parse(mask));
        superSignal.setValue(parse(value));
        return superSignal;
    }

    /**
     * singleRate puts PCM in the single-rate node set; services built without it cannot recover
     * when security access fails in the default session.
     */
    private static BaseAppServices services(boolean singleRate) {
        BaseAppServices services = new BaseAppServices();
        services.setComplexToolApplication(new HmiComplexToolApplication());
        if (singleRate) {
            services.getSingleRateNodeAdds().add(PCM);
        }
        return services;
    }

    @Test
    void ioControlHoldsTheMaskedValueUntilReturnedToTheEcu() {
        BaseAppServices services = services(true);
        Signal lamp = signal("LAMP", 4, 7, "GGDS");
        SuperSignal superSignal = superSignal(lamp, "00F0", "0050");

        // Entering control moves the module to the extended session and unlocks it at level 3
        // before writing the override.
        assertTrue(services.enterIOControl(superSignal));
        assertTrue(superSignal.isControlEnabled());
        assertEquals(SimulatedModule.SESSION_EXTENDED, ecu.session);
        assertEquals(3, ecu.unlockedLevel);
        // The override holds the value at index 0 and the mask at index 1: 0x0050 under mask
        // 0x00F0.
        assertArrayEquals(new byte[] {0x00, 0x50}, ecu.ioOverrides.get(DID)[0]);
        assertArrayEquals(new byte[] {0x00, (byte) 0xF0}, ecu.ioOverrides.get(DID)[1]);

        assertTrue(services.exitIOControl(lamp, false));
        // Returning control removes the override and brings the session back to default.
        assertFalse(ecu.ioOverrides.containsKey(DID));
        assertEquals(SimulatedModule.SESSION_DEFAULT, ecu.session);
    }

    @Test
    void ioControlFailsWithTheNrcOrErrorAndAdjustsNothing() {
        SuperSignal superSignal = superSignal(signal("LAMP", 4, 7, "GGDS"), "00F0", "0050");
        // a rapid-rate module left in the default session refuses security access, also on the retry
        BaseAppServices services = services(false);
        // Without PCM in the single-rate set the 0x7F answer to security access is not recovered
        // from, so entry fails and getNrcOrError carries that code.
        assertFalse(services.enterIOControl(superSignal));
        assertEquals(0x7F, services.getNrcOrError().getNegResCode());

        StandInHost.refuseKeyFromSeed = true;
        services = services(true);
        // A refused key lookup gives no NRC; getNrcOrError holds the SecurityServiceException
        // instead.
        assertFalse(services.enterIOControl(superSignal));
        assertInstanceOf(SecurityServiceException.class, services.getNrcOrError().getError());

        StandInHost.refuseKeyFromSeed = false;
        // An NRC stored under the DID makes the control request itself fail with 0x22.
        ecu.nrcs.put(DID, 0x22);
        services = services(true);
        assertFalse(services.enterIOControl(superSignal));
        assertEquals(0x22, services.getNrcOrError().getNegResCode());
        // A failed entry leaves the signal not enabled and no override on the module.
        assertFalse(superSignal.isControlEnabled());
        assertTrue(ecu.ioOverrides.isEmpty());
    }

    @Test
    void finalMaskAndValueOfADidCombineItsControlledSignals() {
        // getSuperModuleController gives the controller for the node, and getDidController the one
        // for the signal's DID.
        SuperModuleController controller = services(true).getSuperModuleController(PCM);
        // low's value 00F5 is wider than its mask; the current value is value AND mask: 00F5 &
        // 000F = 0005.
        SuperSignal low = superSignal(signal("LOW", 0, 3, "GGDS"), "000F", "00F5");
        SuperSignal high = superSignal(signal("HIGH", 4, 7, "GGDS"), "00F0", "0030");
        SuperDidController did = controller.getDidController(low.getSignal());
        did.addSignal(low);
        did.addSignal(high);

        assertEquals(parse("0005"), low.getCurrentValue());
        // The final mask ORs the masks of both signals on the DID: 000F | 00F0 = 00FF.
        assertEquals(parse("00FF"), did.computeFinalMask(high));
        // The final value ORs their masked values: 0005 | 0030 = 0035.
        assertEquals(parse("0035"), did.computeFinalValue(high));
    }

    @Test
    void algorithmDidTypeAndSpecDecideWhatIsCombined() {
        SuperSignal low = superSignal(signal("LOW", 0, 3, "GGDS"), "000F", "0005");
        SuperSignal high = superSignal(signal("HIGH", 4, 7, "GGDS"), "00F0", "0030");
        // Built with null; the NUMERIC step below shows it still reads the DID type from the MDX
        // helper.
        SuperDidController did = new SuperDidController(null);
        did.addSignal(low);
        did.addSignal(high);

        // ALL_MASK_BITS sets every bit of the final mask: FFFF.
        did.setParameter("ALL_MASK_BITS");
        assertEquals(parse("FFFF"), did.computeFinalMask(high));
        // donot_or_bits, in lower case, turns the combining off: mask and value are high's own,
        // 00F0 and 0030.
        did.setParameter("donot_or_bits");
        assertEquals(parse("00F0"), did.computeFinalMask(high));
        assertEquals(parse("0030"), did.computeFinalValue(high));
        // With no parameter, a NUMERIC DID also takes only high's value; the cache is cleared so
        // the new helper is read.
        did.setParameter("");
        StandInHost.mdxHelpers.put(PCM, new MdxHelper("MDX-PCM").addDid(DID, 2, DidType.NUMERIC));
        Common.clearMdxHelperCache();
        assertEquals(parse("0030"), did.computeFinalValue(high));

        // The one-byte value 00 still gives a two-byte current value, the length of the mask.
        SuperSignal zero = superSignal(signal("ZERO", 4, 7, "GGDS"), "00F0", "00");
        assertEquals(parse("0000"), zero.getCurrentValue());
    }

    @Test
    void vwIoDataGivesTheStoredDefinitionsAndTheVwMask() {
        // DATALOGGER_IO_DATA is a ~-separated record; for VALVE it gives io type 0, size 2, timer
        // 10 and lsb 9, as read back below.
        Signal valve = signal("VALVE", 9, 9, "VW_GGDS",
                new Parameter("DATALOGGER_IO_DATA", "String", "0~0x7E0~2~10~9~9~0~OFF~1~ON"));
        Signal fan = signal("FAN", 0, 7, "VW_GGDS", new Parameter("DATALOGGER_IO_DATA", "String", "2~0x7E0~1~5"));
        Signal shortRecord = signal("PUMP", 0, 7, "VW_GGDS",
                new Parameter("DATALOGGER_IO_DATA", "String", "1~0x7E0~1~5~0~7~0"));
        // Of the four signals only VALVE and FAN are stored: PUMP with its seven-field record and
        // LAMP without the parameter are left out.
        VwIOHelper.storeDataOfIOtype(List.of(valve, fan, shortRecord, signal("LAMP", 0, 0, "VW_GGDS")));

        IOTypeSignal stored = VwIOHelper.getStoredValues().get("VALVE");
        assertEquals(List.of("0", "2", "10", "9"), List.of(stored.getIoType(), stored.getSize(), stored.getTimer(),
                stored.getLsb()));
        assertEquals(Set.of("VALVE", "FAN"), VwIOHelper.getStoredValues().keySet());
        // VALVE's stored definition gives the mask 0002; FAN's gives an empty mask of size 0.
        assertEquals(parse("0002"), VwIOHelper.computeMask(valve));
        assertEquals(0, VwIOHelper.computeMask(fan).getSize());

        // No mask is set on this SuperSignal, yet the override's mask slot gets 0002, VALVE's VW
        // mask.
        SuperSignal superSignal = new SuperSignal(valve);
        superSignal.setValue(parse("0002"));
        assertTrue(services(true).enterIOControl(superSignal));
        assertArrayEquals(new byte[] {0x00, 0x02}, ecu.ioOverrides.get(DID)[1]);
    }

    @Test
    void sendSecurityAccessUnlocksWithTheKey() throws Exception {
        // Built without single-rate, so the extended session is entered by hand before unlocking.
        SuperModuleController controller = services(false).getSuperModuleController(PCM);
        controller.getModuleController().enterDiagnosticSession(SessionName.EXTENDED, false);

        assertTrue(controller.sendSecurityAccess());
        assertEquals(3, ecu.unlockedLevel);
        // The first command sent through the host is the key-from-seed request.
        assertInstanceOf(KeyFromSeedRequest.class, StandInHost.sent.get(0));
    }

    @Test
    void securityAccessIsRetriedOnlyAfterNrc7F() {
        SuperModuleController controller = services(true).getSuperModuleController(PCM);
        // The no-retry form keeps the 0x7F failure and leaves the session at default.
        assertFalse(controller.sendSecurityAccessNoRetry());
        assertEquals(0x7F, controller.getNrcOrError().getNegResCode());
        assertEquals(SimulatedModule.SESSION_DEFAULT, ecu.session);

        // sendSecurityAccess retries after 0x7F, and this time the module ends in the extended
        // session and unlocked.
        assertTrue(controller.sendSecurityAccess());
        assertEquals(SimulatedModule.SESSION_EXTENDED, ecu.session);
        assertEquals(3, ecu.unlockedLevel);

        // Resetting the level forces a new unlock; an NRC stored under 0x27 makes it fail with
        // 0x35, which is not retried.
        ecu.unlockedLevel = 0;
        ecu.nrcs.put(0x27, 0x35);
        assertFalse(controller.sendSecurityAccess());
        assertEquals(0x35, controller.getNrcOrError().getNegResCode());
        assertEquals(0, ecu.unlockedLevel);
    }

    @Test
    void seedKeyUnlockOverTheDataNeutralPathAndSessionChange() throws Exception {
        // SecurityRequest needs no services or controllers: it works from a node address, network
        // and session.
        SecurityRequest request = new SecurityRequest();
        request.setPartNumber("PN-1");
        request.requestSecurityAccess(PCM, false, VehicleNetwork.HS, Session.EXTENDED, false);
        assertEquals(SimulatedModule.SESSION_EXTENDED, ecu.session);
        assertEquals(3, ecu.unlockedLevel);
        // The key request carries the fixture's VIN, the module address in lower-case hex and the
        // part number set above.
        assertTrue(StandInHost.sent.toString().contains("vin=" + HostFixture.VIN + ", ecuAddress=7e0, partNumber=PN-1"));

        // Going back to the default session also drops the unlocked level to 0.
        request.changeDiagnosticSession(PCM, Session.DEFAULT);
        assertEquals(SimulatedModule.SESSION_DEFAULT, ecu.session);
        assertEquals(0, ecu.unlockedLevel);
    }

    @Test
    void seedKeyUnlockIsSkippedWhenUnlockedAndFailsOnRefusals() throws Exception {
        SecurityRequest request = new SecurityRequest();
        request.requestSecurityAccess(PCM, false, VehicleNetwork.HS, Session.EXTENDED, true);
        request.requestSecurityAccess(PCM, false, VehicleNetwork.HS, Session.EXTENDED, false);
        // The two calls for the same session sent a single request between them.
        assertEquals(1, StandInHost.sent.size());

        request.changeDiagnosticSession(PCM, Session.DEFAULT);
        // Asking for security access in the default session throws the module's NRC as a
        // NegativeResponseException.
        NegativeResponseException refused = assertThrows(NegativeResponseException.class,
                () -> request.requestSecurityAccess(PCM, false, VehicleNetwork.HS, Session.DEFAULT, false));
        assertEquals(NegativeResponseCode.serviceNotSupportedInActiveSession, refused.getResponseCode());
        StandInHost.refuseKeyFromSeed = true;
        // A refused key lookup throws SecurityServiceException and leaves the module locked.
        assertThrows(SecurityServiceException.class,
                () -> request.requestSecurityAccess(PCM, false, VehicleNetwork.HS, Session.EXTENDED, false));
        assertEquals(0, ecu.unlockedLevel);
        // 0x7E5 has no module, giving a plain VehicleCommsException and not one of its subclasses.
        assertThrowsExactly(VehicleCommsException.class,
                () -> request.requestSecurityAccess(0x7E5, false, VehicleNetwork.HS, Session.EXTENDED, false));
    }

    @Test
    void seedKeyUnlockFailsWithoutAKey() {
        // Replaces the command invoker so the key service answers with a null key while other
        // commands go through as before.
        CommandHelper.initialize(new StandInCommandInvoker() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T invoke(Command<T> command) {
                return command instanceof KeyFromSeedRequest ? (T) new KeyFromSeedResponse(null)
                        : super.invoke(command);
            }
        });
        SecurityRequest request = new SecurityRequest();
        // A missing key fails the unlock with SecurityServiceException.
        assertThrows(SecurityServiceException.class,
                () -> request.requestSecurityAccess(PCM, false, VehicleNetwork.HS, Session.EXTENDED, false));
        assertEquals(0, ecu.unlockedLevel);
    }

    @Test
    void specAndNetworkMapToTheDataNeutralOnes() {
        // Known specs map to protocol names, VW_GGDS_2 maps to itself, and unknown or null specs
        // give an empty string.
        assertEquals("GGDS-14229", DSPServiceUtils.getModuleProtocol("GGDS"));
        assertEquals("VW_GGDS_2", DSPServiceUtils.getModuleProtocol("VW_GGDS_2"));
        assertEquals("GDS-CAN", DSPServiceUtils.getModuleProtocol("GDS"));
        assertEquals("", DSPServiceUtils.getModuleProtocol("OTHER_GGDS"));
        assertEquals("", DSPServiceUtils.getModuleProtocol(null));
        // isGgdsModule accepts VW_GGDS but not GDS.
        assertTrue(DSPServiceUtils.isGgdsModule("VW_GGDS"));
        assertFalse(DSPServiceUtils.isGgdsModule("GDS"));
        // A null network type falls back to HS; MS_CAN maps to MS and MS1 to HS2.
        assertEquals(VehicleNetwork.HS, DSPServiceUtils.getVehicleNetworkValue(null));
        assertEquals(VehicleNetwork.HS, DSPServiceUtils.getVehicleNetworkValue(NetworkType.HS));
        assertEquals(VehicleNetwork.MS, DSPServiceUtils.getVehicleNetworkValue(NetworkType.MS_CAN));
        assertEquals(VehicleNetwork.HS2, DSPServiceUtils.getVehicleNetworkValue(NetworkType.MS1));
        assertEquals(VehicleNetwork.DOIP, DSPServiceUtils.getVehicleNetworkValue(NetworkType.DOIP));
    }
}
