/*
 * Checks Common's helpers against state seeded in StandInHost by HostFixture.setUp. Each test
 * first loads MDX helpers, translations, module signals or queued screen answers into StandInHost,
 * then calls Common and asserts either the return value or what Common wrote back, such as author
 * log lines, opened screens or popup text printed to System.out. Common keeps static caches, both
 * MDX helpers and moduleList, so setUp empties both before every test; without that, a helper or
 * module cached by one test would be returned in the next. Answers must be queued before the call
 * that consumes them.
 */
package com.melbevan.fdt.application.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melbevan.etis.runtime.apps.otx.utils.types.hmi.Screen;
import com.melbevan.etis.runtime.apps.otx.utils.types.hmi.ScreenReference;
import com.melbevan.etis.runtime.mdx.DidType;
import com.melbevan.etis.runtime.services.ui.screens.arguments.Argument;
import com.melbevan.etis.runtime.mdx.NumericRanges;
import com.melbevan.etis.runtime.mdx.TransmissionModeSupported;
import com.melbevan.etis.runtime.mdx.Units;
import com.melbevan.etis.runtime.utils.io.ByteCollection;
import com.melbevan.etis.vehicle.beans.Vehicle;
import com.melbevan.etis.vehicle.beans.Vin;
import com.melbevan.etis.vehicle.manufacturer.VehicleManufacturer;
import com.melbevan.etis.vehicle.manufacturer.VehicleProgram;
import com.melbevan.fdt.application.core.comms.CommsServicesReadPCM;
import com.melbevan.fdt.hmi.core.application.HmiComplexToolApplication;
import com.melbevan.fdt.hmi.core.widgets.DisplayUtils;
import com.melbevan.fdt.hmi.host.moduletoolbox.ModuleInfoData;
import com.melbevan.fdt.hmi.host.moduletoolbox.ToolboxDataSet;
import com.melbevan.fdt.hmi.host.popups.ReportAProblemPopup;
import com.melbevan.otx.services.application.model.Application;
import com.melbevan.otx.services.mdx.MdxHelper;
import com.melbevan.otx.services.system.ConnectivityMode;
import com.melbevan.otx.services.user.config.RegionalSettings;
import com.melbevan.otx.services.user.config.SignalId;
import com.melbevan.otx.services.user.config.UserSettings;
import com.melbevan.otx.services.vehicle.VehicleData;
import com.melbevan.otx.services.vehicle.model.Command;
import com.melbevan.otx.services.vehicle.model.Module;
import com.melbevan.otx.services.vehicle.model.Parameter;
import com.melbevan.otx.services.vehicle.model.Signal;
import com.melbevan.service.vehicle.topology.node.NetworkType;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.HostFixture;
import standin.StandInHost;

/** Common's helpers as an application calls them, on the stand-in host with a Ford and its PCM. */
class CommonTest {

    /**
     * DID passed to every Signal built by signal(), so the MDX entries the tests register under
     * this DID are the ones those signals resolve to.
     */
    private static final int VSS_DID = 0xF40D;

    private Module pcm;
    private Application app;

    @BeforeEach
    void setUp() throws Exception {
        // HostFixture.setUp returns the PCM module that the tests use as the signals' owner and as
        // the module under test.
        pcm = HostFixture.setUp();
        app = StandInHost.application;
        // The helper cache is static, so a helper cached by an earlier test would otherwise mask
        // the one this test registers.
        Common.clearMdxHelperCache();
        // moduleList is a private static field with no clearing method, so it is reached by
        // reflection; the cast assumes it holds a List and throws ClassCastException otherwise.
        Field modules = Common.class.getDeclaredField("moduleList");
        modules.setAccessible(true);
        ((List<?>) modules.get(null)).clear();
    }

    /**
     * Builds a PCM signal on VSS_DID covering bits lsb..msb. The varargs are read as name/value
     * pairs; for example, "UNITS_GROUP", "Speed" gives one Parameter named UNITS_GROUP with value
     * Speed.
     */
    private Signal signal(String id, int lsb, int msb, String... parameters) {
        Set<Parameter> set = new HashSet<>();
        // Steps by two, so an odd count of arguments makes parameters[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < parameters.length; i += 2) {
            set.add(new Parameter(parameters[i], "string", parameters[i + 1]));
        }
        return new Signal(1, VSS_DID, id, lsb, msb, "GGDS", pcm, set, id, null);
    }

    @Test
    void commsServiceAndMdxHelperAreCachedUntilCleared() {
        assertNotNull(Common.getCommsService());
        // The comms service is created once and then reused, so repeated calls return the
        // identical instance.
        assertSame(Common.getCommsService(), Common.getCommsService());
        MdxHelper first = new MdxHelper("MDX-1");
        MdxHelper second = new MdxHelper("MDX-2");
        StandInHost.mdxHelpers.put(HostFixture.PCM, first);
        assertSame(first, Common.getMDXHelper(HostFixture.PCM, app));
        StandInHost.mdxHelpers.put(HostFixture.PCM, second);
        // The map entry now holds the second helper, but the cached first one is still returned
        // until the cache is cleared.
        assertSame(first, Common.getMDXHelper(HostFixture.PCM, app));
        Common.clearMdxHelperCache();
        assertSame(second, Common.getMDXHelper(HostFixture.PCM, app));
    }

    @Test
    void mdxHelperCacheIsByNodeAndApplication() {
        MdxHelper first = new MdxHelper("MDX-1");
        StandInHost.mdxHelpers.put(HostFixture.PCM, first);
        assertSame(first, Common.getMDXHelper(HostFixture.PCM, app));
        StandInHost.mdxHelpers.put(HostFixture.PCM, new MdxHelper("MDX-2"));
        // A different application UID makes a separate cache key for the same node, so this lookup
        // sees the helper registered most recently.
        Application other = new Application("G9", "G9", "OTHER-UID", "Other");
        assertEquals("MDX-2", Common.getMDXHelper(HostFixture.PCM, other).getProcUID());
        assertSame(first, Common.getMDXHelper(HostFixture.PCM, app));
        // a node without MDX: null; the per-application form asks again, the node-only form keeps its miss
        assertNull(Common.getMDXHelper(0x726, app));
        assertNull(Common.getMDXHelper(0x726));
        StandInHost.mdxHelpers.put(0x726, new MdxHelper("MDX-BCM"));
        assertEquals("MDX-BCM", Common.getMDXHelper(0x726, app).getProcUID());
        assertNull(Common.getMDXHelper(0x726));
        // a probe node has the VCMM's MDX
        StandInHost.vcmmMdxHelper = new MdxHelper("MDX-VCMM");
        assertSame(StandInHost.vcmmMdxHelper, Common.getMDXHelper(0x9999, app));
    }

    @Test
    void fontSizeIsKeptPerTool() {
        StandInHost.userSettings = new UserSettings(new RegionalSettings(null, null));
        // Storing twice for the same tool overwrites rather than appends: only 14 remains, under
        // the key "Test application".
        Common.storeUserFontSettings(12);
        Common.storeUserFontSettings(14);
        assertEquals(14, Common.getUserFontSettings());
        assertEquals("[Test application:14]", StandInHost.userSettings.getUISettings().getFontSize().toString());
        StandInHost.application = new Application("G8", "G8", "G8", "Another tool");
        // Once the current application is a different tool there is no stored entry, and the
        // getter returns 0.
        assertEquals(0, Common.getUserFontSettings());
    }

    @Test
    void mdxFactsOfASignalAndAModule() throws Exception {
        Signal vss = signal("VSS", 0, 15);
        NumericRanges ranges = new NumericRanges(0, 255);
        // The chained calls give the PCM's MDX a two-byte numeric DID with km/h units for bits
        // 0..15, a 0..255 range, 8 bytes per packet and 3 rapid packets, one FAST speed with value
        // 2, and at most 5 elements per request. Each of these shows up in the assertions below.
        StandInHost.mdxHelpers.put(HostFixture.PCM, new MdxHelper("MDX-PCM").addDid(VSS_DID, 2, DidType.NUMERIC)
                .setUnits(VSS_DID, 0, 15, Units.KILOMETRES_PER_HOUR).setNumericRanges(VSS_DID, "VSS", ranges)
                .setRapidPackets(8, 3).addRapidDataSpeed(new TransmissionModeSupported("FAST", 2))
                .setMaxElementsInRequest(5));
        assertEquals(2, Common.getSignalMdxDidSize(vss, app));
        assertEquals(DidType.NUMERIC, Common.getSignalMdxDidType(vss, app));
        assertSame(ranges, Common.getNumericRangesForDid(vss, app));
        // The title, ALGORITHM and QUANTITY_TYPE fields come out empty because this MDX sets none
        // of them.
        assertEquals("SignalMDX{BYTE_SIZE='2', title='', UNITS='km/h', DID_TYPE=Numeric, DATA_TYPE=Numeric, "
                + "ALGORITHM=, QUANTITY_TYPE=}", new Common().printSignalMDX(vss, app));
        assertEquals("ModuleMDX{ Bytes per Packet='8', Number of Rapid Packets =3, Rapid Data Speed=  FAST:2, "
                + "MAX Elements =5}", Common.printMdx(pcm));
        // The PCM validates because its helper now carries DID data.
        assertTrue(Common.validateMDXFile(pcm, app));
    }

    @Test
    void mdxFactsFailWithoutTheMdxData() throws Exception {
        Module bcm = HostFixture.addModule(0x726, "BCM", "GGDS");
        // With no helper registered for the BCM, validation fails and printMdx returns an empty
        // string instead of throwing.
        assertFalse(Common.validateMDXFile(bcm, app));
        assertEquals("", Common.printMdx(bcm));
        // An MdxHelper with no DIDs counts as present but empty: DID size is 0, ranges are null
        // and validation still fails.
        StandInHost.mdxHelpers.put(HostFixture.PCM, new MdxHelper("MDX-PCM"));
        Signal vss = signal("VSS", 0, 15);
        assertEquals(0, Common.getSignalMdxDidSize(vss, app));
        assertNull(Common.getNumericRangesForDid(vss, app));
        assertFalse(Common.validateMDXFile(pcm, app));
    }

    @Test
    void unitTextsAndTheUsersUnit() {
        // With imperial user units, the km/h MDX unit is shown to the user as mph through every
        // user-unit getter below.
        StandInHost.imperialUserUnits = true;
        StandInHost.translations.put("fdrs.unit.group.Speed", "Speed");
        StandInHost.mdxHelpers.put(HostFixture.PCM,
                new MdxHelper("MDX-PCM").setUnits(VSS_DID, 0, 15, Units.KILOMETRES_PER_HOUR));
        Signal vss = signal("VSS", 0, 15, "UNITS_GROUP", "Speed");
        // The literal is the MDX unit's short text.
        assertEquals("km/h", Common.getMdxUnitsLiteral(vss, app));
        // The "Speed" group text comes from the translation key fdrs.unit.group.Speed registered
        // above.
        assertEquals("Speed", Common.getMdxUnitsString(vss, app));
        assertEquals("mph", Common.getUserUnitsString(vss, app));
        assertEquals("mph", Common.getUserUnitsStringMDL2(vss, Units.KILOMETRES_PER_HOUR));
        assertEquals("mph", Common.getUserUnit(vss, app).getDisplayName());
    }

    @Test
    void unitTextsFallBack() {
        // Bits 0..7 get UNDEFINED units and bits 8..15 get km/h, so which unit entry applies
        // depends on a signal's bit range.
        StandInHost.mdxHelpers.put(HostFixture.PCM, new MdxHelper("MDX-PCM")
                .setUnits(VSS_DID, 0, 7, Units.UNDEFINED).setUnits(VSS_DID, 8, 15, Units.KILOMETRES_PER_HOUR));
        Signal raw = signal("RAW", 8, 15, "UNITS_RAW", "rpm");
        Signal undefined = signal("UNDEF", 0, 7);
        Signal noMdx = signal("NONE", 16, 23);
        // The UNITS_RAW parameter takes priority over the MDX unit for the literal. The unit-name
        // form still gives the km/h unit's full name, because RAW covers bits 8..15.
        assertEquals("rpm", Common.getMdxUnitsLiteral(raw, app));
        assertEquals("Kilometres per hour", Common.getMdxUnitsString(raw, app));
        // Undefined units, and signals whose bits (16..23) have no unit entry, give a single space
        // rather than null or an empty string.
        assertEquals(" ", Common.getMdxUnitsLiteral(undefined, app));
        assertEquals(" ", Common.getMdxUnitsString(undefined, app));
        assertEquals(" ", Common.getUserUnitsString(undefined, app));
        assertEquals(" ", Common.getMdxUnitsLiteral(noMdx, app));
        assertEquals(" ", Common.getUserUnitsString(noMdx, app));
        // When the MDX unit passed is UNDEFINED, the MDL2 form falls back to the UNITS_RAW text;
        // with a null unit and no raw text it gives a single space.
        assertEquals("rpm", Common.getUserUnitsStringMDL2(raw, Units.UNDEFINED));
        assertEquals(" ", Common.getUserUnitsStringMDL2(noMdx, null));
        // the acceleration group keeps its raw units and takes the MDX unit from them
        StandInHost.imperialUserUnits = true;
        Signal acceleration = signal("ACC", 0, 7, "UNITS_GROUP", "Acceleration", "UNITS_RAW", "m/s²");
        assertEquals("m/s²", Common.getUserUnitsString(acceleration, app));
        assertEquals("m/s²", Common.getUserUnitsStringMDL2(acceleration, Units.UNDEFINED));
        assertEquals("ft/s²", Common.getUserUnit(acceleration, app).getDisplayName());
    }

    @Test
    void commandsAndSignalsOfAModuleGoToTheProblemReport() {
        StandInHost.mdxHelpers.put(HostFixture.PCM, new MdxHelper("MDX-PCM"));
        Command reset = new Command(1, 0x0101, "RESET", "GGDS", pcm, null, "Reset", null);
        StandInHost.moduleCommands.put(HostFixture.PCM, List.of(reset));
        Signal vss = signal("VSS", 0, 15);
        Signal rpm = new Signal(2, 0xF40C, "RPM", 0, 15, "GGDS", pcm, null, "RPM", null);
        StandInHost.moduleSignals.put(HostFixture.PCM, List.of(vss, rpm));
        assertEquals(List.of(reset), Common.getModuleCommands(pcm, app));
        assertEquals(List.of(vss, rpm), Common.getModuleSignals(pcm, app));
        SignalId rpmId = new SignalId(HostFixture.PCM, 0xF40C, "RPM", 0, 15);
        SignalId vssId = new SignalId(HostFixture.PCM, VSS_DID, "VSS", 0, 15);
        // Results follow the order of the requested ids (RPM, then VSS), not the order of the
        // module's signal list.
        assertEquals(List.of(rpm, vss), Common.getSelectedModuleSignals(pcm, app, List.of(rpmId, vssId)));
        StandInHost.moduleSignals.clear();
        // VSS is still found after the host's signal map is emptied, so this single-id lookup is
        // served from what the earlier calls kept.
        assertEquals(List.of(vss), Common.getSelectedModuleSignals(pcm, app, vssId));
        // Fills the problem-report references with module name mapped to the MDX procUID, here PCM
        // to MDX-PCM.
        Common.populateMdxHelpers(app);
        assertEquals(Map.of("PCM", "MDX-PCM"), ReportAProblemPopup.getMdxFilesReferences());
    }

    @Test
    void unreadableSignalsOfTheDataloggerAreLoggedAsDataErrors() {
        // The application uses Common.DL_TOOL_GNUM, so the lookup takes the datalogger path.
        Application datalogger = new Application("G1", Common.DL_TOOL_GNUM, "DL-UID", "Datalogger");
        assertTrue(Common.getModuleSignals(pcm, datalogger).isEmpty());
        // With no signals and no MDX for the PCM, two author-log lines are written, and the second
        // reports the data error at HIGH severity.
        assertEquals(2, StandInHost.authorLog.size());
        assertTrue(StandInHost.authorLog.get(1).contains("DATA_FATAL_ERROR/MDX severity HIGH"));
        Common.populateMdxHelpers(app);
        // With no MDX helper for the PCM, its reference is recorded as an empty string rather than
        // left out.
        assertEquals(Map.of("PCM", ""), ReportAProblemPopup.getMdxFilesReferences());
    }

    @Test
    void converterDecodesASignalOutOfItsDidBytes() throws Exception {
        ByteCollection bytes = new ByteCollection(new byte[] {0x12, 0x34});
        // Bits 8..15 of the two bytes 0x12 0x34 are the first byte, so the converted value is
        // 0x12.
        assertEquals(0x12, Common.getConvertedValue(Common.getConverter(signal("HIGH", 8, 15), app), bytes));
    }

    @Test
    void sfdAddressOfAModule() {
        assertEquals("0001", Common.getSFDAddressForModuleAddress(0x17FC0076));
    }

    @Test
    void keyStateInstructionPopupGivesTheUsersChoice() {
        HmiComplexToolApplication tool = new HmiComplexToolApplication();
        StandInHost.hookupScreens.put("KEY_ON", "<h><string-literal id=\"TITLE\">Key on</string-literal></h>");
        // Screen answers are queued and then consumed in order by the following calls.
        StandInHost.screenAnswers.add("CONTINUE~NA");
        assertTrue(new Common().showKeyStateInstScreen(tool, "TAG", "KEY_ON", new StringBuilder("Continue")));
        Screen screen = StandInHost.screens.get(0);
        // The hookup screen is named from a fixed prefix plus the tag, and its first argument
        // carries the TITLE string literal taken from the hookup XML.
        assertEquals("KeyStateManagerPopupHookupScreen@TAG", screen.getName());
        assertEquals("Key on", screen.getArguments().get(0).getValue().getValue());
        // CANCEL returns false, and so does APPLICATION_ABORT below; each writes its own
        // author-log line.
        StandInHost.screenAnswers.add("CANCEL~NA");
        assertFalse(new Common().showKeyStateInstScreen(tool, "TAG", "KEY_ON", new StringBuilder("Continue")));
        StandInHost.screenAnswers.add("APPLICATION_ABORT");
        assertFalse(new Common().showKeyStateInstScreen(tool, "TAG", "KEY_ON", new StringBuilder("Continue")));
        // Only the two false outcomes are logged, so CONTINUE adds nothing to the author log.
        assertEquals(List.of("INFO G1000002: RETRY Selected", "INFO G1000002: EXIT Selected - No VCMM"),
                StandInHost.authorLog);
    }

    @Test
    void latchWaitsForTheScreenUnlessInTestMode() throws Exception {
        Common common = new Common();
        // The screen manager is created once per Common instance.
        assertSame(common.getScreenManager(), common.getScreenManager());
        ScreenReference open = new ScreenReference();
        open.setValue(new Screen("Open", new Argument[0]));
        // In test mode the latch returns without waiting, even though the Open screen is never
        // closed; outside test mode this call would block.
        common.setTest(true);
        common.runLatchParallelExecutor(1, open);
        ScreenReference closing = new ScreenReference();
        Screen screen = new Screen("Closing", new Argument[0]);
        closing.setValue(screen);
        // This thread closes the screen, which lets the non-test latch below return.
        Thread closer = new Thread(screen::close);
        common.setTest(false);
        closer.start();
        common.runLatchParallelExecutor(1, closing);
        assertTrue(screen.isClosed());
        // closeThread has to end the closer thread, which the isAlive check afterwards confirms.
        common.closeThread(closer);
        assertFalse(closer.isAlive());
    }

    @Test
    void vehicleConnectionAndModeState() {
        assertFalse(Common.checkFakeConnection());
        // The fake connection flag is read from the host's system properties, not from System
        // properties.
        StandInHost.systemProperties.put("fake.connection", "true");
        assertTrue(Common.checkFakeConnection());
        assertFalse(Common.checkOfflineMode());
        StandInHost.connectivityMode = ConnectivityMode.OFFLINE;
        assertTrue(Common.checkOfflineMode());
        assertTrue(Common.checkVciDeviceConnection());
        // The VCI check follows the vehicle's deviceConnected flag.
        StandInHost.vehicle.deviceConnected = false;
        assertFalse(Common.checkVciDeviceConnection());
        assertEquals(HostFixture.VIN, Common.getVinNumber());
        assertEquals("Test vehicle", Common.getVinDescription());
        assertFalse(Common.isVW());
        // isVW decides from the manufacturer in the current vehicle data, which is swapped here
        // from the fixture's vehicle to VW.
        StandInHost.vehicleData = new VehicleData(new Vehicle(new Vin("WVW1", "Golf")), VehicleManufacturer.VW,
                VehicleProgram.UNKNOWN);
        assertTrue(Common.isVW());
        CommsServicesReadPCM.setKeystateNodeAddr(0x726);
        // The reset sets the key-state node back to 0x7E0, whatever address was set before.
        Common.resetCommsServicePcmNodeAddress();
        assertEquals(0x7E0, CommsServicesReadPCM.getKeystateNodeAddr());
        Common.setFastTrack(true);
        assertTrue(Common.isFastTrack());
        Common.setFastTrack(false);
        // Without the log.timings System property, logTimings returns an empty string.
        assertEquals("", Common.logTimings(0, "op"));
        // This one is a real System property, so finally clears it to keep it from reaching other
        // tests.
        System.setProperty("log.timings", "true");
        try {
            assertTrue(Common.logTimings(System.currentTimeMillis(), "op").startsWith("Time taken for the operation op is :: "));
        } finally {
            System.clearProperty("log.timings");
        }
        assertFalse(Common.logSignalsList() || Common.logData());
        // A signal counts as readable unless its DATALOGGER_SIGNAL_TYPE is Write; one without the
        // parameter and one with ReadWrite both pass.
        assertTrue(Common.isReadSignal(signal("A", 0, 7)));
        assertTrue(Common.isReadSignal(signal("A", 0, 7, "DATALOGGER_SIGNAL_TYPE", "ReadWrite")));
        assertFalse(Common.isReadSignal(signal("A", 0, 7, "DATALOGGER_SIGNAL_TYPE", "Write")));
        // The name is the given prefix, then eight digits, an underscore and six digits.
        assertTrue(Common.generateRecordingFilename("DL_").matches("DL_\\d{8}_\\d{6}"));
    }

    @Test
    void networkOfAModule() {
        StandInHost.toolboxData.add(new ToolboxDataSet("MS-CAN", NetworkType.MS_CAN, List.of(new ModuleInfoData(0x726))));
        StandInHost.toolboxData.add(new ToolboxDataSet("HS-CAN", NetworkType.HS, List.of(new ModuleInfoData(0x7E0))));
        // Both lookups scan the toolbox data sets for the module address. The PCM's address must
        // match the 0x7E0 entry, giving the HS type and the name of its set, "HS-CAN".
        assertEquals(NetworkType.HS, Common.getModuleNetworkType(HostFixture.PCM));
        assertEquals("HS-CAN", Common.getModulePhysicalNetworkName(HostFixture.PCM));
    }

    @Test
    void dataIssueOfAListedNode() {
        app.getIssueNodes().add("PCM[7e0]");
        // The node is listed in the application's issue nodes as "PCM[7e0]", and with "2016" as
        // the first argument it counts as a data issue.
        assertTrue(Common.checkIfDataIssue("2016", "PCM", new HmiComplexToolApplication()));
    }

    @Test
    void anUnknownNodeHasNoSfdAddressNetworkOrDataIssue() {
        app.getIssueNodes().add("PCM[7e0]");
        HmiComplexToolApplication tool = new HmiComplexToolApplication();
        // The same node gives false with "2017" or "PCM" as the first argument, and also once the
        // issue list is empty.
        assertFalse(Common.checkIfDataIssue("2017", "PCM", tool));
        assertFalse(Common.checkIfDataIssue("PCM", "PCM", tool));
        // An address absent from the fixture and the toolbox data gives null from all three
        // lookups.
        assertNull(Common.getSFDAddressForModuleAddress(0x726));
        assertNull(Common.getModuleNetworkType(0x726));
        assertNull(Common.getModulePhysicalNetworkName(0x726));
        app.getIssueNodes().clear();
        assertFalse(Common.checkIfDataIssue("2016", "PCM", tool));
    }

    @Test
    void nrcPopupOfService2A() throws Exception {
        StandInHost.translations.put("rapidrate.nrc.title", "Refused");
        StandInHost.translations.put("rapidrate.nrc.info", "Rapid data refused.");
        PrintStream out = System.out;
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        CountDownLatch done = new CountDownLatch(1);
        System.setOut(new PrintStream(shown, true, "UTF-8"));
        try {
            // The popup is printed to System.out, which is captured here.
            Common.show2ANrcPopup(app, "7F 2A 31");
            // The countdown is queued after the popup, so once the latch opens the popup's output
            // has been written, provided queued tasks run in order.
            DisplayUtils.asyncExec(done::countDown);
            assertTrue(done.await(5, TimeUnit.SECONDS));
        } finally {
            System.setOut(out);
        }
        String text = shown.toString("UTF-8");
        // The title and info text come from the rapidrate.nrc keys. The close button keeps its key
        // because no translation is registered for it, and 32 is SWT.OK.
        assertTrue(text.contains("Refused\n    Rapid data refused.\n    buttons: [fdt.close=32]"), text);
        // The raw NRC bytes are not shown to the user.
        assertFalse(text.contains("7F 2A 31"));
    }
}
