/*
 * Checks the BattHealthUtility error popups: each shows a message built from translations, writes
 * to the author log, and cancels the application. A message that is not a missing config parameter
 * is only logged. A popup closed with CANCEL leaves the application running, as does
 * stopApplication with false.
 */
package com.melbevan.fdt.application.core.batthealth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melbevan.fdt.hmi.core.application.HmiComplexToolApplication;
import com.melbevan.fdt.hmi.host.popups.BasePopup;


import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.HostFixture;
import standin.StandInHost;

class BattHealthUtilityTest {

    private HmiComplexToolApplication app;

    @BeforeEach
    void setUp() {
        HostFixture.setUp();
        // Keys without a translation appear as the key itself, e.g. batt.health.title in the shown
        // text.
        StandInHost.translations.put("config.param.missing", "is missing");
        StandInHost.translations.put("base.data.lookup.error", "Cannot read %s");
        app = new HmiComplexToolApplication();
    }

    @Test
    void failuresAreShownLoggedAndStopTheApplication() {
        String shown = HostFixture.shownOnScreen(() -> BattHealthUtility.dataFailurePopup(app, "SOC", "no answer"));
        assertTrue(shown.contains("batt.health.title") && shown.contains("batt.health.data.lookup.error For SOC: no answer"));
        assertTrue(app.getCancelStatus());

        app = new HmiComplexToolApplication();
        Exception missing = new Exception("Config Param Missing in JSON file: MIN_VOLTAGE");
        // The parameter name after the colon in the exception message is placed before the
        // translated is missing.
        shown = HostFixture.shownOnScreen(() -> BattHealthUtility.configParamMissingPopup(app, StandInHost.application, missing));
        assertTrue(shown.contains("MIN_VOLTAGE is missing"));
        assertTrue(app.getCancelStatus());
        assertEquals(2, StandInHost.authorLog.size());
        // The second of two author-log entries carries the DATA_FATAL_ERROR/JSON type with
        // severity HIGH.
        assertTrue(StandInHost.authorLog.get(1).contains("DATA_FATAL_ERROR/JSON severity HIGH"));

        app = new HmiComplexToolApplication();
        shown = HostFixture.shownOnScreen(() -> BattHealthUtility.dataParsingErrorPopup(app, StandInHost.application,
                new IllegalStateException("bad"), "0C80"));
        // The detail 0C80 fills the %s of base.data.lookup.error.
        assertTrue(shown.contains("Cannot read 0C80"));
        assertTrue(app.getCancelStatus());
    }

    @Test
    void otherErrorsAreOnlyLoggedAndAClosedPopupDoesNotStop() {
        // A message that is not a missing config parameter is logged as INFO with the exception,
        // and the application is not cancelled.
        BattHealthUtility.configParamMissingPopup(app, StandInHost.application, new Exception("timeout"));
        assertEquals(2, StandInHost.authorLog.size());
        assertTrue(StandInHost.authorLog.get(1).startsWith("INFO G1000002: Exception:java.lang.Exception: timeout"));
        assertFalse(app.getCancelStatus());

        // A failure popup closed with CANCEL does not cancel the application.
        StandInHost.popupAnswers.add(BasePopup.CANCEL);
        BattHealthUtility.dataFailurePopup(app, "SOC", "");
        assertFalse(app.getCancelStatus());
        BattHealthUtility.stopApplication(false, app);
        assertFalse(app.getCancelStatus());
    }
}
