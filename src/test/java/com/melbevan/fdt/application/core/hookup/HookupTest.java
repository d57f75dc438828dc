/*
 * Drives hook-up screens and popups end to end: each test registers a screen definition under an
 * id with StandInHost, builds a GeneralHookup or KeyStateManagerPopupHookup directly or goes
 * through HookupPopupHelper, queues the user's answers in StandInHost.screenAnswers, then inspects
 * the screens recorded in StandInHost.screens. Answers are taken in queue order as screens are
 * shown, so a test that shows several screens queues all their answers first. HookupData is also
 * tested alone, parsing the XML into string, integer and boolean literals and text items.
 */
package com.melbevan.fdt.application.core.hookup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melbevan.etis.beans.CountryCode;
import com.melbevan.etis.beans.LanguageCode;
import com.melbevan.etis.runtime.apps.otx.utils.types.GuardedValue;
import com.melbevan.etis.runtime.apps.otx.utils.types.hmi.Screen;
import com.melbevan.etis.runtime.services.ui.screens.arguments.Argument;
import com.melbevan.fdt.application.core.comms.CommsServices;
import com.melbevan.fdt.hmi.core.application.HmiComplexToolApplication;
import com.melbevan.otx.services.user.config.AutoAcknowledgeScreens;
import com.melbevan.otx.services.user.config.RegionalSettings;
import com.melbevan.otx.services.user.config.UserPreferences;
import com.melbevan.otx.services.user.config.UserSettings;
import com.melbevan.otx.services.vehicle.model.Module;
import com.melbevan.otx.services.vehicle.model.Parameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.HostFixture;
import standin.StandInHost;

/** Hook-up screens and popups read from XML, answered by the user, as a tool application runs them. */
class HookupTest {

    /**
     * Screen id under which XML is registered in setUp; the helper tests reach it by putting this
     * id first in a module parameter value.
     */
    private static final String ID = "G1000010";
    /**
     * One screen definition used by most tests: three string literals, one text-items list, a good
     * and an unparsable integer literal and a boolean, each found by its id attribute.
     */
    private static final String XML = "<hookup><string-literal id=\"TITLE\">Connect the cable</string-literal>"
            + "<string-literal id=\"GRAPHIC_ID\">IMG7</string-literal>"
            + "<string-literal id=\"INFO_LINK\">http://info/7</string-literal>"
            + "<text-items id=\"FREE_FORM_TEXT\"><text-item>Turn the ignition on.</text-item>"
            + "<text-item category=\"LISTITEM\" type=\"WARNING\" header=\"true\" new-row=\"false\">Hot</text-item>"
            + "</text-items><integer-literal id=\"DELAY\">12</integer-literal>"
            + "<integer-literal id=\"BAD\">twelve</integer-literal>"
            + "<boolean-literal id=\"BEEP\">true</boolean-literal></hookup>";
    /**
     * What FREE_FORM_TEXT must parse to: the first text-item has no attributes, so it carries the
     * defaults PARA, NORMAL, header false, new row true; the second sets every attribute, header
     * true and new-row false.
     */
    private static final List<TextItem> ITEMS = List.of(
            new TextItem("Turn the ignition on.", TextCategory.PARA, TextType.NORMAL, false, true),
            new TextItem("Hot", TextCategory.LISTITEM, TextType.WARNING, true, false));

    /**
     * Rebuilt for every test in setUp; param replaces pcm's parameters, so each call leaves only
     * the parameter it sets.
     */
    private Module pcm;
    private HmiComplexToolApplication app;
    private HookupPopupHelper helper;

    @BeforeEach
    void setUp() {
        pcm = HostFixture.setUp();
        // Registered after the fixture is set up so every test finds XML under ID.
        StandInHost.hookupScreens.put(ID, XML);
        app = new HmiComplexToolApplication();
        CommsServices services = new CommsServices();
        services.setComplexToolApplication(app);
        // TOOL is the helper's own tag, used in the screen name when a caller passes a null tag.
        helper = new HookupPopupHelper(services, "TOOL");
    }

    @Test
    void generalHookupShowsTheXmlScreenAndReportsContinue() {
        // One queued answer for the one screen this hook-up shows.
        StandInHost.screenAnswers.add("CONTINUE");

        // CONTINUE reaches the listener as onHookupContinue, so run returns continue.
        assertEquals("continue", run(new GeneralHookup(app, "TAG", ID)));

        Screen screen = lastScreen();
        // Screen names join the screen type and the application tag with @.
        assertEquals("GeneralHookupScreen@TAG", screen.getName());
        assertEquals("Connect the cable", arg(screen, "TITLE"));
        assertEquals("IMG7", arg(screen, "GRAPHIC_ID"));
        assertEquals("http://info/7", arg(screen, "INFO_LINK"));
        assertEquals(ITEMS, items(screen));
        // The tag is also passed to the screen as __APPLICATION_TAG__; DISABLE_CONTINUE is false
        // because nothing asked to hide Continue.
        assertEquals("TAG", arg(screen, "__APPLICATION_TAG__"));
        assertEquals(false, arg(screen, "DISABLE_CONTINUE"));
    }

    @Test
    void helperShowsTheGeneralHookupOfAModuleParameter() {
        // The screen id is the first ~-separated field of the value, with the spaces around it
        // trimmed.
        param("HOOKUP_KEY_ON", "G1000010 ~ Key_On");
        StandInHost.screenAnswers.add("APPLICATION_ABORT");
        helper.setHideContinue(true);

        // Abort makes the helper return false and sets isApplicationAbort; the null tag falls back
        // to TOOL, as the screen name below shows.
        assertFalse(helper.showGeneralHookupScreen("HOOKUP_KEY_ON", pcm, null));

        assertTrue(helper.isApplicationAbort());
        assertEquals(ID, helper.getLastShownScreen());
        assertEquals("GeneralHookupScreen@TOOL", lastScreen().getName());
        // setHideContinue(true) reaches the screen as DISABLE_CONTINUE true.
        assertEquals(true, arg(lastScreen(), "DISABLE_CONTINUE"));
    }

    @Test
    void generalHookupKnowsOnlyContinueAndAbort() {
        param("HOOKUP_KEY_ON", "G1000010");
        StandInHost.screenAnswers.add("CANCEL");
        // CANCEL is not an answer a general hook-up knows, so the call still returns true and
        // isHookupCancel stays false.
        assertTrue(helper.showGeneralHookupScreen("HOOKUP_KEY_ON", pcm, "TAG"));
        assertFalse(helper.isHookupCancel());

        // no screen in the MML, or "NULL": nothing shown, the tool goes on
        param("HOOKUP_KEY_ON", "NULL ~ Key_On");
        assertTrue(helper.showGeneralHookupScreen("HOOKUP_KEY_ON", pcm, "TAG"));
        assertTrue(helper.showGeneralHookupScreen("HOOKUP_MISSING", pcm, "TAG"));
        // Only the first call showed a screen; the NULL and the missing-parameter calls returned
        // true without one.
        assertEquals(1, StandInHost.screens.size());
    }

    @Test
    void unknownHookupIdShowsAnErrorScreen() {
        // Only the first message key gets a translation; the other three come back as their keys,
        // which the list below relies on.
        StandInHost.translations.put("hpft.hookup.failed.message", "The instructions could not be loaded.");
        // G9999999 has no registered XML, so the general hook-up shows a fixed error screen
        // instead of failing.
        run(new GeneralHookup(app, "TAG", "G9999999"));
        assertEquals("FDRS Data Error", arg(lastScreen(), "TITLE"));
        assertEquals(List.of("The instructions could not be loaded.", "hpft.hookup.failed.message.refresh",
                "hpft.hookup.failed.message.rerun.network", "hpft.hookup.failed.message.uninstall.fdrs"),
                items(lastScreen()).stream().map(TextItem::getText).toList());
        // The error screen has no info link, so arg finds no such argument and returns null.
        assertNull(arg(lastScreen(), "INFO_LINK"));

        // An unknown popup id gives a different error: the id is quoted in the title and the first
        // text item is a CAUTION.
        run(new KeyStateManagerPopupHookup(app, "TAG", "G9999999", new StringBuilder("CONTINUE~")));
        assertEquals("Popup \"G9999999\" not found!", arg(lastScreen(), "TITLE"));
        assertEquals(TextType.CAUTION, items(lastScreen()).get(0).getTextType());
    }

    @Test
    void popupShowsItsButtonsAndReportsCancelWithAutoAcknowledge() {
        StandInHost.screenAnswers.add("CANCEL~NA");

        // The final true asks for auto-acknowledge; the cancel event reports isAutoAcknowledge
        // true, which run appends after cancel.
        assertEquals("cancel true", run(new KeyStateManagerPopupHookup(app, "TAG", ID,
                new StringBuilder("CONTINUE~CANCEL~"), true)));

        Screen screen = lastScreen();
        assertEquals("KeyStateManagerPopupHookupScreen@TAG", screen.getName());
        // The button list is passed to the screen as given, each name ended by ~.
        assertEquals("CONTINUE~CANCEL~", arg(screen, "BUTTON_NAME"));
        assertEquals(true, arg(screen, "AUTO_ACKNOWLEDGE"));
        assertEquals("http://info/7", arg(screen, "INFO_LINK"));
        assertEquals(ITEMS, items(screen));
    }

    @Test
    void popupMadeWithoutButtonNamesOpensAndReportsContinue() {
        StandInHost.screenAnswers.add("CONTINUE");

        assertEquals("continue", run(new KeyStateManagerPopupHookup(app, "TAG", ID)));
        // Without button names BUTTON_NAME is an empty string, not an absent argument.
        assertEquals("", arg(lastScreen(), "BUTTON_NAME"));
    }

    @Test
    void popupAnswersReachTheHelper() {
        // The fields between the screen id and the last field become the buttons, upper-cased and
        // each ended by ~: Continue ~ Cancel gives CONTINUE~CANCEL~, and Key_Off does not appear.
        param("POPUP_KEY_OFF", "G1000010 ~ Continue ~ Cancel ~ Key_Off");
        // Three answers for three popups, in order: EXIT, an abort, then a lower-case continue
        // with a second field.
        StandInHost.screenAnswers.addAll(List.of("EXIT", "APPLICATION_ABORT", "continue~false"));

        // EXIT ends as a cancel: the helper returns false and sets isHookupCancel.
        assertFalse(helper.showPopupHookupScreen("POPUP_KEY_OFF", pcm));
        assertTrue(helper.isHookupCancel());
        assertEquals("CONTINUE~CANCEL~", arg(lastScreen(), "BUTTON_NAME"));
        assertFalse(helper.showPopupHookupScreen("POPUP_KEY_OFF", pcm));
        // Each answer resets the flags of the one before, so after the abort the cancel flag is
        // clear.
        assertTrue(helper.isApplicationAbort() && !helper.isHookupCancel());
        assertTrue(helper.showPopupHookupScreen("POPUP_KEY_OFF", pcm));
        // Lower-case continue is accepted and clears the abort flag again.
        assertTrue(helper.isHookupContinue() && !helper.isApplicationAbort());
        // no answer: the first button
        assertFalse(helper.showHookupOrPopupScreen(List.of(ID, "CANCEL~CONTINUE~"), true, "TAG"));
        // The first button here is CANCEL, so the helper returns false with the cancel flag set.
        assertTrue(helper.isHookupCancel());

        // an empty or missing popup parameter is written to the author log; nothing is shown
        int shown = StandInHost.screens.size();
        param("POPUP_KEY_OFF", "");
        assertTrue(helper.showPopupHookupScreen("POPUP_KEY_OFF", pcm));
        // The log line names the parameter, since there is no screen id to name.
        assertEquals(List.of("INFO G1000002: Missing instruction screen: POPUP_KEY_OFF"), StandInHost.authorLog);
        // shown was counted before the call, so an equal count proves nothing was displayed.
        assertEquals(shown, StandInHost.screens.size());
    }

    @Test
    void entryConditionsPopupSavesTheAutoAcknowledgeChoice() {
        // The titles passed below that contain this translated text are the ones whose choice is
        // saved; the Key off title is not.
        StandInHost.translations.put("entryconditions.popup", "Entry conditions");
        // A fresh preferences object, so saved starts from no entries.
        StandInHost.userPreferences = new UserPreferences();
        param("POPUP_ENTRY", "G1000010 ~ Continue");
        // The second field of each answer is the auto-acknowledge choice saved for the screen.
        StandInHost.screenAnswers.addAll(List.of("CONTINUE~true", "CONTINUE~false", "CONTINUE~true"));

        // getScreenNameAndParameters gives the same form as the list passed directly further up:
        // the screen id, then the button list.
        assertTrue(helper.showHookupOrPopupScreen(helper.getScreenNameAndParameters("POPUP_ENTRY", pcm), true,
                null, false, "PCM Entry conditions"));
        // The saved entry pairs the module name PCM with the screen id.
        assertEquals("[PCM/G1000010=true]", saved());
        // a repeat updates the same entry
        assertTrue(helper.showHookupOrPopupScreen(helper.getScreenNameAndParameters("POPUP_ENTRY", pcm), true,
                null, true, "PCM Entry conditions"));
        // The second answer, false, replaces the value of that entry; the list still holds a
        // single item.
        assertEquals("[PCM/G1000010=false]", saved());
        // other popups do not touch the preferences
        assertTrue(helper.showHookupOrPopupScreen(helper.getScreenNameAndParameters("POPUP_ENTRY", pcm), true,
                null, false, "Key off"));
        assertEquals("[PCM/G1000010=false]", saved());
    }

    @Test
    void hookupDataParsesTheScreenDefinition() {
        // load reads the XML registered for this id.
        HookupData data = new HookupData(ID);

        assertTrue(data.load());
        data.dump();
        assertEquals("Connect the cable", data.getStringLiteral("TITLE"));
        assertEquals(ITEMS, data.getTextItems("FREE_FORM_TEXT"));
        assertEquals(12, data.getIntegerLiteral("DELAY"));
        // A literal that does not parse as an integer, such as twelve, gives null rather than an
        // exception.
        assertNull(data.getIntegerLiteral("BAD"));
        assertEquals(true, data.getBooleanLiteral("BEEP"));
        // An id with no literal also gives null.
        assertNull(data.getStringLiteral("NONE"));
    }

    @Test
    void customCaTagsGiveWayToTheirText() {
        // A definition wrapped in a ca-namespace section, with ca tags also inside a literal and a
        // text item.
        StandInHost.hookupScreens.put("G1000011", "<hookup xmlns:ca=\"urn:ca\"><ca:section>"
                + "<string-literal id=\"TITLE\">Key <ca:b>off</ca:b></string-literal>"
                + "<text-items id=\"FREE_FORM_TEXT\"><text-item type=\"NOTE\">Press <ca:key>Start</ca:key>"
                + " twice<ca:br/>.</text-item></text-items></ca:section></hookup>");
        HookupData data = new HookupData("G1000011");

        assertTrue(data.load());
        // The ca:b tag is dropped and its text kept, giving Key off.
        assertEquals("Key off", data.getStringLiteral("TITLE"));
        // ca:key keeps Start and ca:br adds nothing, so the text is Press Start twice.; the item
        // sets only its type, so category and flags keep their defaults.
        assertEquals(List.of(new TextItem("Press Start twice.", TextCategory.PARA, TextType.NOTE, false, true)),
                data.getTextItems("FREE_FORM_TEXT"));
    }

    @Test
    void hookupDataFailsOnBadOrMissingXmlAndUsesResourcesWithoutVehicle() {
        // The string-literal is never closed, so the XML is not well formed and load returns
        // false.
        StandInHost.hookupScreens.put("G1000012", "<hookup><string-literal id=\"TITLE\">x</hookup>");
        assertFalse(new HookupData("G1000012").load());
        // An id with no registered XML also makes load fail.
        assertFalse(new HookupData("G9999999").load());
        // loadHookupData gives null when the data cannot be loaded.
        assertNull(new GeneralHookup(app, "TAG", "G9999999").loadHookupData());

        // generic toolbox (no current vehicle): screen G1959425 comes as a resource in the user's language
        StandInHost.vehicleData = null;
        StandInHost.hookupScreens.put("G1959425", XML);
        // With no vehicle, these regional settings (en, US) choose the language of the resource.
        StandInHost.userSettings = new UserSettings(new RegionalSettings(new LanguageCode("en"), new CountryCode("US")));
        HookupData data = new GeneralHookup(app, "TAG", "G1959425").loadHookupData();
        // The resource parses to the same text items as the XML registered for ID.
        assertEquals(ITEMS, data.getTextItems("FREE_FORM_TEXT"));
    }

    /**
     * Turns the saved auto-acknowledge screens into one string such as [PCM/G1000010=true], one
     * toString per entry in list order.
     */
    private String saved() {
        List<String> all = new ArrayList<>();
        for (AutoAcknowledgeScreens screen : StandInHost.userPreferences.getAutoAcknowledgeScreens()) {
            all.add(screen.toString());
        }
        return all.toString();
    }

    /**
     * Replaces the module's whole parameter set with this single STRING parameter.
     */
    private void param(String name, String value) {
        pcm.setParameters(Set.of(new Parameter(name, "STRING", value)));
    }

    /**
     * Shows one hook-up and returns which callback ran: continue, abort, or cancel followed by the
     * event's auto-acknowledge flag, as in cancel true; an empty string if none ran.
     */
    private static String run(Hookup hookup) {
        StringBuilder got = new StringBuilder();
        hookup.addHookupListener(new HookupListener() {
            @Override
            public void onHookupContinue(HookupEvent event) {
                got.append("continue");
            }

            @Override
            public void onHookupCancel(HookupEvent event) {
                got.append("cancel ").append(event.isAutoAcknowledge());
            }

            @Override
            public void onHookupApplicationAbort(HookupEvent event) {
                got.append("abort");
            }
        });
        // waitForThread is called after showScreen and before got is read, so the text holds what
        // the callbacks appended by then.
        hookup.showScreen();
        hookup.waitForThread();
        return got.toString();
    }

    /**
     * The most recently shown screen; throws an index error when nothing was shown.
     */
    private static Screen lastScreen() {
        return StandInHost.screens.get(StandInHost.screens.size() - 1);
    }

    /**
     * Finds an argument by name and unwraps its GuardedValue; null when the screen has no argument
     * of that name.
     */
    private static Object arg(Screen screen, String name) {
        for (Argument argument : screen.getArguments()) {
            if (argument.getName().equals(name)) {
                return ((GuardedValue<?>) argument.getValue()).getValue();
            }
        }
        return null;
    }

    /**
     * Copies FREE_FORM_TEXT into a list of TextItem for equality checks; throws if the screen has
     * no such argument, as the loop cannot iterate null.
     */
    private static List<TextItem> items(Screen screen) {
        List<TextItem> items = new ArrayList<>();
        for (Object item : (Iterable<?>) arg(screen, "FREE_FORM_TEXT")) {
            items.add((TextItem) item);
        }
        return items;
    }
}
