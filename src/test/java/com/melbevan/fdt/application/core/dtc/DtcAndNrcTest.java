package com.melbevan.fdt.application.core.dtc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melbevan.dsp.domain.application.services.ServiceProcessorImpl;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.services.ReadMultiplePIDsInput;
import com.melbevan.etis.runtime.mdx.Dtc;
import com.melbevan.etis.runtime.services.common.exceptions.NegativeResponseException;
import com.melbevan.etis.runtime.services.vehicle.comms.core.exception.DiagnosticProtocolException;
import com.melbevan.etis.runtime.services.vehicle.comms.core.transaction.NegativeResponse;
import com.melbevan.etis.runtime.vci.j2534.api.J2534Exception;
import com.melbevan.fdt.application.core.app.base.BaseAppServices;
import com.melbevan.fdt.comms.ModuleController;
import com.melbevan.fdt.comms.exceptions.FdtCommsException;
import com.melbevan.fdt.comms.exceptions.NegativeResponsesException;
import com.melbevan.fdt.comms.exceptions.NoResponseException;
import com.melbevan.fdt.comms.types.SessionName;
import com.melbevan.otx.services.vehicle.model.Module;
import com.melbevan.service.vehicle.topology.node.SpecificationCategory;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.HostFixture;
import standin.SimulatedModule;
import standin.StandInHost;

/**
 * One BaseAppServices per case supplies the module controllers; the PCM answers DID 0xF190 with
 * one byte unless an NRC is set for it.
 */
class DtcAndNrcTest {

    private static final int PCM = HostFixture.PCM;

    private Module pcm;
    private SimulatedModule ecu;
    private BaseAppServices services;

    @BeforeEach
    void setUp() {
        pcm = HostFixture.setUp();
        ecu = StandInHost.vehicle.module(PCM).did(0xF190, 0x31);
        services = new BaseAppServices();
    }

    private NRCodeOrError otaNrc(int nrc, Module module) throws Exception {
        // The NRC is always set on the PCM, while module is the one checkOTANRCs is asked about,
        // which need not be the PCM.
        ecu.nrcs.put(0xF190, nrc);
        ReadMultiplePIDsInput read = new ReadMultiplePIDsInput(false);
        read.addReadPIDInputData(VehicleNetwork.HS, SpecificationCategory.GGDS, PCM, 0xF190);
        // The read goes through the DSP singleton rather than a module controller, and
        // checkOTANRCs reads its outcome from that same processor.
        ServiceProcessorImpl dsp = ServiceProcessorImpl.getSingleton(null);
        dsp.readPIDByIdentifier(read);
        return NRCHandler.checkOTANRCs(dsp, module);
    }

    @Test
    void dtcChecksFindTheirListsInTheReportedDtcs() throws Exception {
        ModuleController controller = services.getModuleController(PCM);
        // Keys are three-byte codes with a status byte; readDtcs reports the upper two bytes, so
        // 0x162F00 becomes 0x162F.
        ecu.dtcs.put(0x001600, 0x08);
        ecu.dtcs.put(0x162F00, 0x09);
        ecu.dtcs.put(0xC10900, 0x01);

        // With these codes the CMP check finds no match, while the CMP/CKP, starter and ERFS
        // checks each find one.
        assertFalse(DTCCheck.checkCmpDtcs(controller));
        assertTrue(DTCCheck.checkCmpCkpDtcs(controller));
        assertTrue(DTCCheck.checkStarterDtcs(controller));
        assertTrue(DTCCheck.checkErfsCmpCkpDtcs(controller));
        assertEquals(List.of(0x0016, 0x162F, 0xC109), DTCCheck.readDtcs(controller).stream().map(Dtc::getNumber).toList());
    }

    @Test
    void dtcChecksSkipUnmaskedFakeAndMissing() throws Exception {
        ModuleController controller = services.getModuleController(PCM);
        // Status 0x50 is not counted by the CMP check, but status 0x80 on the same code is.
        ecu.dtcs.put(0x034000, 0x50);
        assertFalse(DTCCheck.checkCmpDtcs(controller));

        ecu.dtcs.put(0x034000, 0x80);
        // fake.connection makes the check false and readDtcs empty even with a counted DTC
        // present.
        StandInHost.systemProperties.put("fake.connection", "true");
        assertFalse(DTCCheck.checkCmpDtcs(controller));
        assertTrue(DTCCheck.readDtcs(controller).isEmpty());
        StandInHost.systemProperties.remove("fake.connection");
        assertTrue(DTCCheck.checkCmpDtcs(controller));
        // A null controller gives false instead of throwing.
        assertFalse(DTCCheck.checkCmpDtcs(null));

        // For an address with no module, checkCmpDtcs throws NoResponseException while readDtcs
        // returns an empty list.
        ModuleController absent = services.getModuleController(0x7E5);
        assertThrows(NoResponseException.class, () -> DTCCheck.checkCmpDtcs(absent));
        assertTrue(DTCCheck.readDtcs(absent).isEmpty());
    }

    @Test
    void commsFailuresBecomeNrcsOrErrorsAndOtaNrcsAreFound() throws Exception {
        ecu.nrcs.put(0xF190, 0x22);
        NegativeResponsesException negative = assertThrows(NegativeResponsesException.class,
                () -> services.getModuleController(PCM).readDidByIdentifier(0xF190));
        // The result keeps the code 0x22 and the original exception as its error.
        NRCodeOrError nrc = NRCHandler.handleFdtCommsExceptions(negative);
        assertEquals(0x22, nrc.getNegResCode());
        assertSame(negative, nrc.getError());
        FdtCommsException none = assertThrows(FdtCommsException.class,
                () -> services.getModuleController(0x7E5).readDidByIdentifier(0xF190));
        // A read from an absent module maps to code 0x63.
        assertEquals(0x63, NRCHandler.handleFdtCommsExceptions(none).getNegResCode());
        // The code set on the PCM is found over the OTA path.
        assertEquals(0xF1, otaNrc(0xF1, pcm).getNegResCode());
    }

    @Test
    void nrcRulesForSeveralUnmappedCausedAndNonOtaResponses() throws Exception {
        Module abs = HostFixture.addModule(0x726, "ABS", "GGDS");
        // PCM and ABS both reject service 0x10 with different codes, and the request to 0x7DF
        // collects both answers.
        ecu.nrcs.put(0x10, 0x22);
        StandInHost.vehicle.module(0x726).nrcs.put(0x10, 0x21);
        NegativeResponsesException both = assertThrows(NegativeResponsesException.class,
                () -> services.getModuleController(0x7DF).enterDiagnosticSession(SessionName.EXTENDED, false));
        // getNrcCodes lists both codes, while handleFdtCommsExceptions reports 0x22.
        assertEquals(List.of(0x21, 0x22), NRCHandler.getNrcCodes(both));
        assertEquals(0x22, NRCHandler.handleFdtCommsExceptions(both).getNegResCode());

        // A response with no equivalent exception still adds its raw code to getNrcCodes.
        NegativeResponse unmapped = new NegativeResponse(0x7E8, 0x22, 0xF0) {
            @Override
            public DiagnosticProtocolException getEquivalentException() {
                return null;
            }
        };
        assertEquals(List.of(0xF0), NRCHandler.getNrcCodes(new NegativeResponsesException("OTA", List.of(unmapped))));

        // When the negative response is only the cause, its code is taken from it and no error is
        // kept.
        NRCodeOrError caused = NRCHandler.handleFdtCommsExceptions(
                new FdtCommsException("refused", new NegativeResponseException(0x31)));
        assertEquals(0x31, caused.getNegResCode());
        assertNull(caused.getError());
        // With the device gone the read fails at the device, and the J2534Exception is returned as
        // the error.
        StandInHost.vehicle.deviceConnected = false;
        FdtCommsException lost = assertThrows(FdtCommsException.class,
                () -> services.getModuleController(PCM).readDidByIdentifier(0xF190));
        assertInstanceOf(J2534Exception.class, NRCHandler.handleFdtCommsExceptions(lost).getError());
        StandInHost.vehicle.deviceConnected = true;
        // Neither 0x31 on the PCM nor 0xF0 checked against ABS is reported as an OTA NRC.
        assertNull(otaNrc(0x31, pcm));
        assertNull(otaNrc(0xF0, abs));
    }
}
