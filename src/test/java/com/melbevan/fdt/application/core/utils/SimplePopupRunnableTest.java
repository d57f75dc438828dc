/*
 * Captures System.out, where popups write their title, lines and buttons, and queues button codes
 * in StandInHost.popupAnswers for the popup to return. Each check calls a popup, then uses shown()
 * to read and clear the buffer, so the text asserted belongs only to that call. Button codes print
 * as SWT constants: 32 is SWT.OK and 256 is SWT.CANCEL.
 */
package com.melbevan.fdt.application.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.swt.SWT;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.HostFixture;
import standin.StandInHost;

/** Popups shown on the SWT display thread, with the button the user pressed. */
class SimplePopupRunnableTest {

    private final PrintStream out = System.out;
    private final ByteArrayOutputStream shown = new ByteArrayOutputStream();

    @BeforeEach
    void setUp() {
        HostFixture.setUp();
        StandInHost.translations.put("fdt.exit", "Exit");
        StandInHost.translations.put("fdt.retry", "Retry");
        System.setOut(new PrintStream(shown, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void tearDown() {
        System.setOut(out);
    }

    private String shown() {
        String text = shown.toString(StandardCharsets.UTF_8);
        // Clearing the buffer after each read keeps one popup's text from matching the next
        // assertion.
        shown.reset();
        return text;
    }

    @Test
    void popupsGiveTheUsersAnswer() {
        SimplePopupRunnable.showPopup("Title", new String[] {"fdt.retry"}, "fdt.exit");
        // Without the extra flag, the fdt.retry and fdt.exit keys are translated to Retry and
        // Exit.
        assertTrue(shown().contains("Title\n    Retry\n    buttons: [Exit=32]"));
        // With true as the fourth argument, the keys are printed as given instead of translated.
        // With no answer queued, this one-button popup returns true.
        assertTrue(SimplePopupRunnable.showPopup("Title", new String[] {"fdt.retry"}, "fdt.exit", true));
        assertTrue(shown().contains("    fdt.retry\n    buttons: [fdt.exit=32]"));
        StandInHost.popupAnswers.add(SWT.CANCEL);
        // A queued SWT.CANCEL makes the popup return false. The help text is printed with its link
        // in angle brackets.
        assertFalse(SimplePopupRunnable.showPopup("Title", new String[] {"Line"}, "OK", true, "Help", "http://h"));
        assertTrue(shown().contains("    Line\n    Help <http://h>\n    buttons: [OK=32]"));

        StandInHost.popupAnswers.add(SWT.OK);
        assertTrue(SimplePopupRunnable.showPopup("Title", new String[] {"Line"}, "fdt.exit", "fdt.retry"));
        // In the two-button form, the first label gets code 256 and the second gets 32, and an
        // SWT.OK answer returns true.
        assertTrue(shown().contains("buttons: [Exit=256] [Retry=32]"));
        // With no answer queued, this two-button popup returns false.
        assertFalse(SimplePopupRunnable.showPopup("Title", new String[] {"Line"}, "Exit", "Retry", true));
        StandInHost.popupAnswers.add(SWT.OK);
        assertTrue(SimplePopupRunnable.showPopup("Title", new String[] {"Line"}, "fdt.exit", "fdt.retry", true,
                false, true));
        // One of the trailing flags marks the first button disabled in the output.
        assertTrue(shown().contains("buttons: [Exit (disabled)=256] [Retry=32]"));

        StandInHost.popupAnswers.add(64);
        // In the three-button form, the code of the third button, 64, is returned as the int
        // result.
        assertEquals(64, SimplePopupRunnable.showPopup("Title", new String[] {"Line"}, "Skip", "Retry", "All", true,
                true));
        assertTrue(shown().contains("buttons: [Skip=256] [Retry=32] [All=64]"));
    }

    @Test
    void otaEventAndSecurityAccessPopups() {
        StandInHost.translations.put("ota.event.title", "OTA update");
        StandInHost.translations.put("ota.module.extend.diag.retry", "The module is busy with an update.");
        // The code 0xF1 picks the ota.module.extend.diag.retry text, while 0x10 has no text of its
        // own and shows "unknown".
        assertTrue(OTAEventPopup.showOTAEventInfoPopup(0xF1));
        assertTrue(shown().contains("OTA update\n    The module is busy with an update.\n    buttons: [fdt.ok=32]"));
        assertTrue(OTAEventPopup.showOTAEventInfoPopup(0x10));
        assertTrue(shown().contains("OTA update\n    unknown\n"));
        assertTrue(OTAEventPopup.showOTAEventInfoPopup());
        // The argument-free form prints the ota.event.inprogress key untranslated, because no
        // translation for it is registered.
        assertTrue(shown().contains("OTA update\n    ota.event.inprogress\n"));

        StandInHost.popupAnswers.add(SWT.OK);
        assertTrue(SecurityAccessErrorPopup.showSecurityAccessErrorPopup("Access denied", new String[] {"Line"}));
        // The security-access popup offers exit and retry. SWT.OK returns true, and with no answer
        // queued the next call returns false.
        assertTrue(shown().contains("Access denied\n    Line\n    buttons: [fdt.exit=256] [fdt.retry=32]"));
        assertFalse(SecurityAccessErrorPopup.showSecurityAccessErrorPopup("Access denied", new String[] {"Line"}));
    }
}
