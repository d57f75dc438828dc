/*
 * Runs BaseAppServices against the vehicle and host held in StandInHost, the way a diagnostic
 * application would. Each test binds the services to an HmiComplexToolApplication and selects
 * modules or rapid-rate data. It then drives sessions, tester present, DTC and RPM reads, result
 * storage, error reports and data-neutral comms. The checks look at the SimulatedModule state and
 * at what StandInHost recorded as sent, logged or shown. StandInHost, HostFixture,
 * TesterPresentService and system properties are shared static state, so setUp resets it and
 * tearDown releases any session and clears the properties the tests set. Popup answers are queued
 * in order in StandInHost.popupAnswers before the call that shows the popups.
 */
package com.melbevan.fdt.application.core.app.base;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melbevan.dsp.domain.vehicle.comms.api.VehicleMessage;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.etis.beans.CountryCode;
import com.melbevan.etis.beans.LanguageCode;
import com.melbevan.etis.jaxb.beans.JAXBSerialisable;
import com.melbevan.etis.runtime.utils.io.ByteCollection;
import com.melbevan.fdt.application.core.Signal.ApplicationSignal;
import com.melbevan.fdt.application.core.iocontrol.SuperSignal;
import com.melbevan.fdt.comms.Comms;
import com.melbevan.fdt.comms.exceptions.FdtCommsException;
import com.melbevan.fdt.comms.exceptions.NegativeResponsesException;
import com.melbevan.fdt.comms.services.TesterPresentService;
import com.melbevan.fdt.hmi.core.application.HmiComplexToolApplication;
import com.melbevan.fdt.runtime.dataAcquisition.core.Session;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.events.VehicleCommsSample;
import com.melbevan.otx.services.application.model.Application;
import com.melbevan.otx.services.deviceconnection.notifications.UnrecognisedCommsResponseNotification;
import com.melbevan.otx.services.notifier.PushNotificationType;
import com.melbevan.otx.services.user.ViewUserData;
import com.melbevan.otx.services.user.config.RegionalSettings;
import com.melbevan.otx.services.user.config.UserSettings;
import com.melbevan.otx.services.vehicle.model.Group;
import com.melbevan.otx.services.vehicle.model.Module;
import com.melbevan.otx.services.vehicle.model.Packet;
import com.melbevan.otx.services.vehicle.model.Section;
import com.melbevan.otx.services.vehicle.model.Signal;
import com.melbevan.otx.services.vehicle.model.mdx.TransmissionModeSupported;
import com.melbevan.service.vehicle.topology.did.DidResponse;
import com.melbevan.service.vehicle.topology.node.NodeResponse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.HostFixture;
import standin.SimulatedModule;
import standin.StandInHost;

/** BaseAppServices as a diagnostic application uses it, on the stand-in vehicle with its PCM (0x7E0 = 2016). */
class BaseAppServicesTest {

    private static final int PCM = HostFixture.PCM;
    /**
     * Popup answer codes for StandInHost.popupAnswers; the tests use OK to confirm a popup and
     * CANCEL to close one without OK.
     */
    private static final int OK = 32;
    private static final int CANCEL = 256;

    private Module pcm;
    /**
     * The SimulatedModule answering at the PCM address; tests set its DIDs, NRCs and DTCs, then
     * read back its session, tester-present flag and unlocked level.
     */
    private SimulatedModule pcmEcu;
    private HmiComplexToolApplication app;
    private BaseAppServices services;

    @BeforeEach
    void setUp() {
        pcm = HostFixture.setUp();
        // Cleared so tester-present state from an earlier test does not carry into this one.
        TesterPresentService.clear();
        // Gives the PCM two readable DIDs. F40C holds bytes 0C 80, which the RPM tests read as a
        // running engine. F405 holds 5A, used by the single-rate signal and converter tests.
        pcmEcu = StandInHost.vehicle.find(PCM).did(0xF40C, 0x0C, 0x80).did(0xF405, 0x5A);
        app = new HmiComplexToolApplication();
        services = new BaseAppServices();
        // Without a bound application, checkComplexToolApplication returns false, as the binding
        // test shows with a fresh instance.
        services.setComplexToolApplication(app);
    }

    @AfterEach
    void tearDown() {
        if (services.getSession() != null) {
            // A test that creates a session but never stops it would otherwise leave it allocated
            // after the test.
            services.getSession().deallocate();
        }
        // Both properties are set by newGgdsPcm and the manifest test; clearing them keeps them
        // from leaking into later tests.
        System.clearProperty("security.rr.first");
        System.clearProperty("installation.directory");
    }

    private static void runningApp(String procUid) {
        // BaseAppServices picks app-specific behaviour from the process id, as the comments at the
        // call sites note.
        StandInHost.application = new Application("G1000001", procUid, "G1000003", "Test application");
    }

    private static Signal signal(Module module, int did) {
        // Both ids are the DID number and the name is S plus its decimal value, so 0xF405 gives
        // S62469.
        return new Signal(did, did, "S" + did, 0, 7, "GGDS", module, null, "Signal", "help");
    }

    /** PCM selected, rapid rate on the given nodes with one packet, one single-rate signal. */
    private void selectRapidRate(Module... rapidModules) {
        services.setSelectedModules(new ArrayList<>(Arrays.asList(rapidModules)));
        Set<Integer> nodes = new HashSet<>();
        for (Module module : rapidModules) {
            nodes.add(module.getNodeAddress());
            // Adds one packet per rapid module, each holding that module's F40C signal, so two
            // modules give two packets.
            services.getRapidRatePackets().add(new Packet(List.of(signal(module, 0xF40C))));
        }
        services.setRapidRateNodeAdds(nodes);
        // The single-rate list always holds the PCM's F405 signal whatever modules were passed.
        // That is why the create test expects two single-rate signals after adding one more.
        services.setSingleRateSignals(new ArrayList<>(List.of(signal(pcm, 0xF405))));
    }

    private static Object awaitSent() throws InterruptedException {
        // Polls up to 200 times at 10 ms, about two seconds, for calls whose message reaches
        // StandInHost.sent after they return.
        for (int i = 0; i < 200 && StandInHost.sent.isEmpty(); i++) {
            Thread.sleep(10);
        }
        return StandInHost.sent.get(0);
    }

    private static void newGgdsPcm() {
        // Together with the MDX-PCM topology entry holding DID F163 value 4, this is the setup
        // under which the security test expects unlock level 3.
        System.setProperty("security.rr.first", "true");
        StandInHost.vehicleData.getVehicle().getTopology().setCurrentDidList(List.of(new NodeResponse(
                new NodeResponse.Node(PCM, "MDX-PCM"), List.of(new DidResponse("F163", new byte[] {4})))));
    }

    @Test
    void bindsToTheRunningApplicationAndItsModules() {
        // Binding takes the running application from the host and its modules from the vehicle,
        // here only the PCM HostFixture added.
        assertTrue(services.checkComplexToolApplication());
        assertSame(StandInHost.application, services.getApplication());
        assertEquals(List.of(pcm), services.getModulesAndSystems().getModules());

        // Once the running application is gone, even an already bound service reports false.
        StandInHost.application = null;
        assertFalse(services.checkComplexToolApplication());
        assertFalse(new BaseAppServices().checkComplexToolApplication());
    }

    @Test
    void selectionGivesTheModulesOfSelectedGroupsAndFindsSelectedModulesByAddress() {
        Module bcm = HostFixture.addModule(0x726, "BCM", "GGDS");
        services.setSelectedModules(new ArrayList<>(List.of(pcm)));
        services.setSelectedSystemGroups(new ArrayList<>(List.of(
                new Group("Body", "U1", List.of(new Section("Lights", List.of(bcm)))))));
        services.setSelectedModuleGroups(List.of());

        // Explicitly selected modules come first, then every module in each section of the
        // selected system groups, so the BCM appears though it was never selected directly.
        assertEquals(List.of(pcm, bcm), services.getAllSelectedModules());
        assertSame(pcm, services.getModuleBasedOnAddr(PCM));
        // The address lookup searches only the explicitly selected modules, so the BCM reached
        // through a group gives null.
        assertNull(services.getModuleBasedOnAddr(0x726));
    }

    @Test
    void createsAndStartsARapidRateSessionThatYieldsSamples() throws Exception {
        selectRapidRate(pcm);
        // F40C is added beside F405 from selectRapidRate, which gives the two single-rate signals
        // asserted below.
        services.addSingleRateSignals(signal(pcm, 0xF40C));

        services.createCommsSession();

        assertEquals(SimulatedModule.SESSION_EXTENDED, pcmEcu.session);
        assertTrue(services.isTesterPresent() && pcmEcu.testerPresent);
        Session.Configuration config = services.getSession().getConfiguration();
        TransmissionModeSupported mode = config.getTransmissionModes().values().iterator().next();
        assertEquals(PCM, config.getTransmissionModes().keySet().iterator().next().getNodeAddress());
        // A single rapid node gets transmission mode 3 at rate 8.1; with several nodes the next
        // test expects mode 2 at 16.2.
        assertEquals(List.of(3, "8.1"), List.of((int) mode.getId(), mode.getRate()));
        assertEquals(List.of(1000, 5000L, 2), List.of(config.getStreamBufferSize(), config.getRapidDataTimeoutMs(),
                config.getSingleRateSignals().size()));

        assertTrue(services.startCommsSession());
        // Samples arrive after startCommsSession returns, so the stream is polled up to 200 times
        // at 10 ms.
        for (int i = 0; i < 200 && services.getSession().getStream().getAvailable() == 0; i++) {
            Thread.sleep(10);
        }
        assertInstanceOf(VehicleCommsSample.class, services.getSession().getStream().read());
        // Pausing leaves the session allocated but not live; tearDown deallocates it.
        services.pauseCommsSession();
        assertFalse(services.getSession().isLive());
    }

    @Test
    void severalRapidNodesUseTheMediumRateAndSpecifyPacketTheDidPortions() throws Exception {
        Module bcm = HostFixture.addModule(0x726, "BCM", "GGDS");
        // The BCM gets its own F40C answer so that both rapid nodes can be read.
        StandInHost.vehicle.find(0x726).did(0xF40C, 1);
        selectRapidRate(pcm, bcm);

        // createSessionOnly builds the configuration without changing diagnostic sessions, so the
        // PCM stays in the default session.
        services.createSessionOnly();
        Session.Configuration config = services.getSession().getConfiguration();
        assertEquals(SimulatedModule.SESSION_DEFAULT, pcmEcu.session);
        for (TransmissionModeSupported mode : config.getTransmissionModes().values()) {
            assertEquals(List.of(2, "16.2"), List.of((int) mode.getId(), mode.getRate()));
        }
        // Plain creation does not split packets into DID portions. createCommsSessionSpecifyPacket
        // turns that on and also puts the BCM into the extended session.
        assertFalse(config.isDidPortions());

        services.createCommsSessionSpecifyPacket();
        assertTrue(services.getSession().getConfiguration().isDidPortions());
        assertEquals(SimulatedModule.SESSION_EXTENDED, StandInHost.vehicle.find(0x726).session);
        assertTrue(services.startCommsSession());
    }

    @Test
    void stopsTheSessionAndReturnsTheRapidNodesToDefault() throws Exception {
        runningApp("G1823197"); // the DataLogger waits 1 s for its last samples
        selectRapidRate(pcm);
        // The extended session is entered by hand because createSessionOnly does not change
        // sessions; the stop must undo it.
        services.enterExtendedDiagSession();
        services.createSessionOnly();
        services.startCommsSession();
        Session session = services.getSession();

        long start = System.nanoTime();
        services.stopCommsSession();

        assertTrue(System.nanoTime() - start >= 1_000_000_000L);
        // Stopping releases the session, returns each rapid node to the default session, ends
        // tester present and empties the module controller map.
        assertNull(services.getSession());
        assertFalse(session.isLive());
        assertEquals(SimulatedModule.SESSION_DEFAULT, pcmEcu.session);
        assertFalse(services.isTesterPresent() || pcmEcu.testerPresent);
        assertTrue(services.getModuleControllerMap().isEmpty());
    }

    @Test
    void setsDiagnosticSessionsAndTesterPresentPerNode() throws Exception {
        HostFixture.addModule(0x726, "BCM", "GGDS");
        SimulatedModule bcmEcu = StandInHost.vehicle.find(0x726);

        // Each address in the set is switched to session 3. exitDiagnosticSessionSingleRate then
        // moves only the listed BCM back to 1 and leaves the PCM at 3.
        services.setDiagnosticSession(Set.of(PCM, 0x726));
        assertEquals(List.of(3, 3), List.of(pcmEcu.session, bcmEcu.session));
        services.exitDiagnosticSessionSingleRate(Set.of(0x726));
        assertEquals(List.of(3, 1), List.of(pcmEcu.session, bcmEcu.session));

        // enterExtendedDiagSession acts on the rapid-rate nodes, here only the BCM.
        services.setRapidRateNodeAdds(Set.of(0x726));
        services.enterExtendedDiagSession();
        assertEquals(3, bcmEcu.session);
        assertTrue(services.isTesterPresent() && bcmEcu.testerPresent);
        // The two tester-present kinds are tracked apart. Stopping the plain one clears
        // isTesterPresent, but the BCM keeps receiving tester present until the 29-bit one is
        // stopped.
        services.startTesterPresent29Bit();
        services.stopTesterPresent();
        assertFalse(services.isTesterPresent());
        assertTrue(bcmEcu.testerPresent);
        services.stopTesterPresent29Bit();
        assertFalse(bcmEcu.testerPresent || pcmEcu.testerPresent);
    }

    @Test
    void dtcPreChecksFindTheListedDtcsOfTheModule() throws Exception {
        services.setSelectedModules(new ArrayList<>(List.of(pcm)));
        pcmEcu.dtcs.put(0x034100, 0x40); // status outside the mask 8F: not reported
        // All three checks read the selected PCM. None reports a code whose status is masked out,
        // e.g. 0x40 AND 0x8F is 0.
        assertFalse(services.checkForDTCs() || services.checkForDTCsPCM() || services.checkForStarterDTCsPCM());

        // Status 0x08 passes the mask (0x08 AND 0x8F = 0x08), so DTC 034000 is found by the
        // general and PCM checks, but the starter check does not look for it.
        pcmEcu.dtcs.put(0x034000, 0x08);
        assertTrue(services.checkForDTCs() && services.checkForDTCsPCM());
        assertFalse(services.checkForStarterDTCsPCM());
        // Status 0x09 passes the mask too, and 162F00 is a code the starter check looks for.
        pcmEcu.dtcs.put(0x162F00, 0x09);
        assertTrue(services.checkForStarterDTCsPCM());

        services.setSelectedModules(new ArrayList<>());
        // With no module selected, the general check has nothing to read and returns false.
        assertFalse(services.checkForDTCs());
    }

    @Test
    void readsWhetherTheEngineRunsFromThePcmRpm() {
        // The argument picks which state counts as true: true asks whether the engine runs, false
        // whether it is off. F40C 0C 80 reads as running and 00 00 as stopped.
        assertTrue(services.readRPMvalue(true));
        assertFalse(services.readRPMvalue(false));
        pcmEcu.did(0xF40C, 0, 0);
        assertFalse(services.readRPMvalue(true));
        assertTrue(services.readRPMvalue(false));
    }

    @Test
    void rpmAndDtcReadsOnNegativeOrNoResponse() {
        // NRC 0x31 is an ordinary negative response: the read gives false and sets no OTA flag.
        pcmEcu.nrcs.put(0xF40C, 0x31);
        assertFalse(services.readRPMvalue(true) || services.isOtaNegResponse());
        pcmEcu.nrcs.put(0xF40C, 0xF1); // OTA in progress: the info popup, OK
        // With NRC F1 the read still gives false, but isOtaNegResponse becomes true.
        assertFalse(services.readRPMvalue(false));
        assertTrue(services.isOtaNegResponse());
        StandInHost.popupAnswers.add(CANCEL); // popup closed without OK
        // With the popup closed without OK, checkIfOTANRC gives false for F2, and 0x22 gives false
        // as well.
        assertFalse(services.checkIfOTANRC(0xF2) || services.checkIfOTANRC(0x22));

        pcmEcu.nrcs.put(0x19, 0x22);
        // A negative response to service 0x19 reaches the caller of checkForDTCsPCM as
        // NegativeResponsesException, whereas the RPM read turns errors into false.
        assertThrows(NegativeResponsesException.class, services::checkForDTCsPCM);
        StandInHost.vehicle.modules().remove(PCM);
        // With the PCM gone nothing answers: the RPM read gives false while the starter DTC check
        // throws FdtCommsException.
        assertFalse(services.readRPMvalue(false));
        assertThrows(FdtCommsException.class, services::checkForStarterDTCsPCM);
    }

    @Test
    void comparesTheMode9VinWithTheStoredVin() {
        // The Mode 9 VIN read from the vehicle must equal the stored VIN; a different VIN or an
        // empty answer both give false.
        assertTrue(services.compareVIN());
        StandInHost.vehicle.vin = "1FADP3F20FL999999";
        assertFalse(services.compareVIN());
        StandInHost.vehicle.vin = ""; // no answer to Mode 9
        assertFalse(services.compareVIN());
    }

    @Test
    void storesResultsAsAnEventOfTheApplication() {
        // Wraps an empty Result in a JAXBElement named result.
        JAXBElement<Result> element = new JAXBElement<>(new QName("result"), Result.class, new Result());

        services.storeResultData(List.of(element));

        assertEquals(1, StandInHost.sent.size());
        // The elements go out in one StoreEvent for the default application's process id G1000002,
        // wrapped in IDSTools. The check compares toString, so it depends on how those classes
        // print.
        assertEquals("StoreEvent[Event{applicationId=G1000002, content=IDSTools[" + element + "]}]",
                StandInHost.sent.get(0).toString());
    }

    /**
     * Empty JAXBSerialisable that only serves as the stored payload.
     */
    private static final class Result implements JAXBSerialisable {
    }

    @Test
    void sendsAnErrorReportWithThePcmMdxVehicleMemberAndStackTrace() throws Exception {
        StandInHost.userSettings = new UserSettings(new RegionalSettings(new LanguageCode("en"), new CountryCode("US")));
        StandInHost.user = new ViewUserData("tech1");
        // version.number is reported as apiVersion.
        StandInHost.systemProperties.put("version.number", "9.1");
        newGgdsPcm();

        services.sendErrorReport(new IllegalStateException("boom"), "Step 4");

        String report = awaitSent().toString();
        // The report takes user, country and language from the settings above. It then lists the
        // app, the VIN and an error log built from MDX-PCM-PCM, the vehicle description, the step
        // text and the exception.
        assertTrue(report.startsWith("ReportError[user=tech1, dealer=null, country=US, language="), report);
        assertTrue(report.contains("apiVersion=9.1, appName=Test application, procUid=G1000002, vin="
                + HostFixture.VIN + ", errorLog=MDX-PCM-PCM \nTest vehicle\nStep 4\n"
                + "java.lang.IllegalStateException: boom"), report);
    }

    @Test
    void errorReportMdxComesFromTheManifestWithoutTopologyAndIsLeftOutForExcludedApps(@TempDir Path dir)
            throws Exception {
        StandInHost.userSettings = new UserSettings(new RegionalSettings(new LanguageCode("en"), new CountryCode("US")));
        StandInHost.user = new ViewUserData("tech1");
        // The manifest is placed under the temporary installation directory, in folder G1906396,
        // named from the VIN and the en_US settings.
        Path manifest = dir.resolve("data/application_manifest/G1906396/" + HostFixture.VIN + "_en_US.json");
        Files.createDirectories(manifest.getParent());
        // The second mapping sends node 2016, the PCM, to MDX-A and node 402391163 to MDX-B. With
        // no topology set, the lookups below take their MDX from here.
        Files.writeString(manifest, "{\"nodeToMdxMappings\":[{},{\"2016\":\"MDX-A\",\"402391163\":\"MDX-B\"}]}");
        System.setProperty("installation.directory", dir + File.separator);

        // Each lookup gives the MDX, a plus sign and a module name, then the vehicle description
        // on a new line. The lookup by app id G2444949 finds MDX-B with BECMA.
        assertEquals("MDX-A+PCM \nTest vehicle", services.findPCMMdxAndProgramData("G1000002"));
        assertEquals("MDX-B+BECMA \nTest vehicle", services.findPCMMdxAndProgramDataAppMan("G2444949"));
        // G1886073 is an app whose report leaves the MDX out, so the error log starts directly
        // with the step text.
        services.configErrorReport("Tool", "G1886073", new Exception("x"), "Step 1");
        assertTrue(awaitSent().toString().contains("procUid=G1886073, vin=" + HostFixture.VIN
                + ", errorLog=Step 1\njava.lang.Exception: x"));
    }

    @Test
    void dataNeutralCommsSendsToTheModuleAndDropsPendingAnswers() throws Exception {
        // A ReadDataByIdentifier request for F405; the final answer is 0x62 F4 05 followed by the
        // DID value 5A.
        List<VehicleMessage> request = List.of(new VehicleMessage(new byte[] {0x22, (byte) 0xF4, 0x05}));
        // The module sends one response-pending message before its answer. The raw request
        // therefore returns two messages and the filtering one returns only the final answer.
        pcmEcu.responsePending = 1;
        services.setupDSP();
        assertEquals(2, services.sendDSPDomainCommsRequest(request, PCM, true, 1000).size());
        List<VehicleMessage> answers = services.sendDSPDomainCommsFilterPend(request, PCM, true, 1000);
        assertEquals(1, answers.size());
        assertArrayEquals(new byte[] {0x62, (byte) 0xF4, 0x05, 0x5A}, answers.get(0).getData());
        services.disconnectDSP();
        // After disconnectDSP a request fails with VehicleCommsException; setupDSP with
        // VehicleNetwork.HS connects again.
        assertThrows(VehicleCommsException.class, () -> services.sendDSPDomainCommsRequest(request, PCM, true, 1));
        services.setupDSP(VehicleNetwork.HS);
        assertEquals(1, services.sendDSPDomainCommsFilterPend(request, PCM, true, 1000).size());

        // useDataNeutralKeyState reads DID A45F: true for first byte 02, false for 00.
        pcmEcu.did(0xA45F, 0x02, 0, 0, 0);
        assertTrue(services.useDataNeutralKeyState());
        pcmEcu.did(0xA45F, 0, 0, 0, 0);
        assertFalse(services.useDataNeutralKeyState());
    }

    @Test
    void unrecognisedResponseNotificationIsNotedAndThePopupGivesTheAnswer() {
        // With nothing pushed the flag stays false. A later UNRECOGNIZED_COMMS_RESPONSE push sets
        // it without another call to checkUnrecognizedResponse.
        services.checkUnrecognizedResponse();
        assertFalse(services.isUnrecognisedResponseNotified());
        StandInHost.push(PushNotificationType.UNRECOGNIZED_COMMS_RESPONSE, new UnrecognisedCommsResponseNotification());
        assertTrue(services.isUnrecognisedResponseNotified());

        StandInHost.popupAnswers.add(OK);
        // OK gives true. With the queue empty, the popup's default answer, Exit, gives false.
        assertTrue(services.showUnrecognizedPopup());
        assertFalse(services.showUnrecognizedPopup()); // default: Exit
    }

    @Test
    void attachesAConverterToAnApplicationSignal() throws Exception {
        ApplicationSignal appSignal = new ApplicationSignal(signal(pcm, 0xF405));
        services.setConverterForAppSignal(appSignal);
        // The converter uses the signal's codec, which decodes 0x5A to 90.0.
        assertEquals(90.0, ((Comms.SignalConverter) appSignal.getConveter()).getCodec()
                .decode(new ByteCollection(new byte[] {0x5A})));
    }

    @Test
    void sessionStartRefusedByNrcOrNoResponse(@TempDir Path dir) throws Exception {
        // When session start fails, the content of fdrs-comms.log under fdrs.directory is copied
        // to the author log as INFO.
        Files.writeString(dir.resolve("fdrs-comms.log"), "old\n7E0 2A refused\n");
        StandInHost.systemProperties.put("fdrs.directory", dir.toString());
        selectRapidRate(pcm);
        // NRC 0x31 refuses the session service 0x2A. startCommsSession returns false and logs the
        // INFO copy first and the SERVICE_2A_ERROR app error at index 2.
        pcmEcu.nrcs.put(0x2A, 0x31);
        services.createCommsSession();
        assertFalse(services.startCommsSession());
        assertTrue(StandInHost.authorLog.get(0).startsWith("INFO G1000002: old\n7E0 2A refused"),
                StandInHost.authorLog.toString());
        assertTrue(StandInHost.authorLog.get(2).startsWith("APP_ERROR G1000002: APP_ERROR/SERVICE_2A_ERROR"));

        runningApp("G1823199"); // PB: NRC 51 asks to retry the session, then Exit stops the tool
        pcmEcu.nrcs.put(0x2A, 0x51);
        // OK answers the retry popup and CANCEL the Exit popup, after which the application is
        // cancelled and no answer is left.
        StandInHost.popupAnswers.addAll(List.of(OK, CANCEL));
        assertFalse(services.startCommsSession());
        assertTrue(app.getCancelStatus() && StandInHost.popupAnswers.isEmpty());

        // A BCM that is in the module list but absent from the vehicle gives no answer, so
        // starting its session fails too.
        Module bcm = HostFixture.addModule(0x726, "BCM", "GGDS");
        StandInHost.vehicle.modules().remove(0x726);
        services.clearRapidRateData();
        selectRapidRate(bcm);
        services.createSessionOnly();
        assertFalse(services.startCommsSession());
    }

    @Test
    void sessionCreationFailureNotRetriedReachesTheCaller() {
        // A one-element array lets the anonymous subclass see the message set later in the test.
        String[] message = {null};
        services = new BaseAppServices() {
            @Override
            public void createSession(Map<Module, TransmissionModeSupported> rateMap) throws FdtCommsException {
                // Every createSession call fails, so the result depends only on how
                // createCommsSession handles the exception.
                throw new FdtCommsException(message[0]);
            }
        };
        services.setComplexToolApplication(app);
        selectRapidRate(pcm);
        assertThrows(FdtCommsException.class, services::createCommsSession);
        message[0] = "SecurityAccessDeniedException"; // retried only in the PB and MM apps
        // The default app is neither, so even the security-denied message reaches the caller.
        assertThrows(FdtCommsException.class, services::createCommsSession);
    }

    @Test
    void ioControlRefusedByTheModuleSucceedsOnTheRetryOfAnEvapApp() {
        runningApp("G2123875"); // EVAP: a refused 2F asks to retry
        services = new BaseAppServices() {
            @Override
            public boolean enterIOControl(SuperSignal nextSignal) {
                // Runs before each attempt. Once the queued OK has been used by the retry popup,
                // the NRCs are cleared and the next attempt is accepted.
                if (StandInHost.popupAnswers.isEmpty()) {
                    pcmEcu.nrcs.clear(); // Retry pressed: the module takes it now
                }
                return super.enterIOControl(nextSignal);
            }
        };
        services.setComplexToolApplication(app);
        // Registers the PCM as a single-rate node for the IO control.
        services.getSingleRateNodeAdds().add(PCM);
        pcmEcu.nrcs.put(0xF405, 0x22);
        StandInHost.popupAnswers.add(OK);
        SuperSignal superSignal = new SuperSignal(signal(pcm, 0xF405));

        assertTrue(services.enterIOControl(superSignal));
        // A success on retry leaves the author log empty.
        assertTrue(superSignal.isControlEnabled() && StandInHost.authorLog.isEmpty());
    }

    @Test
    void securityOnTheNewGgdsPcmAndItsRefusal() throws Exception {
        newGgdsPcm();
        selectRapidRate(pcm);
        // With security.rr.first and the MDX-PCM topology, creating the session unlocks the PCM to
        // level 3.
        services.createCommsSession();
        assertEquals(3, pcmEcu.unlockedLevel);

        runningApp("G1823199"); // PB: refused security asks to retry the same node, Exit stops the tool
        pcmEcu.unlockedLevel = 0;
        Module ecu2017 = HostFixture.addModule(2017, "PCM2", "GGDS");
        // Node 2017 refuses security access, service 0x27, with NRC 0x22.
        StandInHost.vehicle.find(2017).nrcs.put(0x27, 0x22);
        services.clearRapidRateData();
        selectRapidRate(ecu2017);
        StandInHost.popupAnswers.addAll(List.of(OK, CANCEL));
        services.createCommsSession();
        assertTrue(app.getCancelStatus() && StandInHost.popupAnswers.isEmpty());
        // The PCM is no longer selected, so it is not unlocked again.
        assertEquals(0, pcmEcu.unlockedLevel);
    }
}
