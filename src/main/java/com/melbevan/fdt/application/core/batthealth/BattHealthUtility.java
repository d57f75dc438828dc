package com.melbevan.fdt.application.core.batthealth;

import com.melbevan.fdt.application.core.utils.SimplePopupRunnable;
import com.melbevan.fdt.hmi.core.application.AuthorLogUtil;
import com.melbevan.fdt.hmi.core.application.HmiComplexToolApplication;
import com.melbevan.fdt.hmi.core.translation.Translator;
import com.melbevan.otx.services.application.model.Application;
import com.melbevan.service.application.model.ApplicationState;
import com.melbevan.service.application.model.ApplicationStateSubtype;
import com.melbevan.service.application.model.Severity;

/**
 * BattHealthUtility Class
 *
 */
public class BattHealthUtility {

    /**
     * The data lookup based on key has failed
     *
     * @param aComplexToolApplication
     *            the application that has failed
     * @param errorKey
     *            the key used for the lookup
     * @param additionalInfo
     *            additional error data (may be blank)
     */
    public static void dataFailurePopup(final HmiComplexToolApplication aComplexToolApplication, final String errorKey, final String additionalInfo) {
        // The application is stopped only if the popup returns true.
        boolean over = SimplePopupRunnable.showPopup(Translator.getMessage("batt.health.title"), new String[] {
            Translator.getMessage("batt.health.data.lookup.error") + " For " + errorKey + ": " + additionalInfo }, "fdt.ok", true);
        stopApplication(over, aComplexToolApplication);
    }

    /**
     * This will log the error message in author logs and retrieve the configuration parameter name contained in it.
     * It places the parsed configuration parameter name into popup and displays it on screen. 
     *
     * @param aComplexToolApplication
     *            the application that has failed
     * @param complexToolApplication
     *            the otx application that has failed
     * @param exception
     *            exception whose message contains the missing configuration parameter
     */
    public static void configParamMissingPopup(final HmiComplexToolApplication aComplexToolApplication, final Application complexToolApplication,
            final Exception exception) {

        // A null message, or one without the marker text, takes the log-only branch below.
        if(!(null==exception.getMessage()) && exception.getMessage().contains("Config Param Missing")){
            AuthorLogUtil.createAuthorErrorLogSnapshot(complexToolApplication, exception.getMessage(), exception );
            AuthorLogUtil.storeApplicationError(complexToolApplication, exception
                    , ApplicationState.DATA_FATAL_ERROR, Severity.HIGH, ApplicationStateSubtype.JSON);
            // Everything from index 35 to the end of the message is used as the parameter name. A
            // message shorter than 35 characters makes substring throw
            // StringIndexOutOfBoundsException.
            int beginIndex = 35;
            int endIndex = exception.getMessage().length();
            String paramName = exception.getMessage().substring(beginIndex, endIndex);
            boolean over = SimplePopupRunnable.showPopup(Translator.getMessage("batt.health.title"), new String[] {
                    paramName + " " + Translator.getMessage("config.param.missing")}, "fdt.ok", true);

            stopApplication(over, aComplexToolApplication);
        } else{
            // All other exceptions are only logged.
            AuthorLogUtil.createAuthorErrorLogSnapshot(complexToolApplication, exception.getMessage(), exception);
            // This branch neither shows a popup nor stops the application.
            AuthorLogUtil.createAuthorLogInfo(complexToolApplication, "Exception:" + exception);
        }
    }

    /**
     * Used when parsing a result fails
     *
     * @param aComplexToolApplication
     *            the application
     * @param exception
     *            the exception that occurred while parsing
     * @param dataAttempted
     *            the encoding that was attempted
     */
    public static void dataParsingErrorPopup(final HmiComplexToolApplication aComplexToolApplication, final Application complexToolApplication,
            final Exception exception, final java.lang.String dataAttempted) {
        AuthorLogUtil.createAuthorErrorLogSnapshot(complexToolApplication, exception.getMessage(), exception );
        // The error is logged and stored before the popup is shown.
        AuthorLogUtil.storeApplicationError(complexToolApplication, exception
                , ApplicationState.DATA_FATAL_ERROR, Severity.HIGH, ApplicationStateSubtype.JSON);
        boolean over = SimplePopupRunnable.showPopup(Translator.getMessage("batt.health.title"), new String[] {
            String.format(Translator.getMessage("base.data.lookup.error"), dataAttempted) }, "fdt.ok", true);
        stopApplication(over, aComplexToolApplication);
    }

    /**
     * Stop the application here
     *
     * @param over
     *            true if the application is to be stopped
     * @param aComplexToolApplication
     *            the application
     */
    public static void stopApplication(final boolean over, final HmiComplexToolApplication aComplexToolApplication) {
        // When over is false the application keeps running.
        if (over) {
            aComplexToolApplication.stopApplication();
        }
    }



}
