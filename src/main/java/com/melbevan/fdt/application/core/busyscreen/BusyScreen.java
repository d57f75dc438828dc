package com.melbevan.fdt.application.core.busyscreen;

import com.melbevan.etis.runtime.apps.otx.utils.types.core.StringLiteral;
import com.melbevan.etis.runtime.apps.otx.utils.types.core.StringVariable;
import com.melbevan.etis.runtime.apps.otx.utils.types.hmi.Screen;
import com.melbevan.etis.runtime.services.ui.screens.arguments.Argument;
import com.melbevan.etis.runtime.services.ui.screens.arguments.InboundArgument;
import com.melbevan.etis.runtime.services.ui.screens.exceptions.ScreenNotAvailableException;
import com.melbevan.fdt.hmi.core.commands.CommandHelper;
import com.melbevan.otx.api.complextool.ComplexToolApplication;
import com.melbevan.otx.services.ui.command.CloseScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The busy screen implementation for the complex tool application.
 */
public class BusyScreen {

    private static final transient Logger LOG = LoggerFactory.getLogger(BusyScreen.class);

    private ComplexToolApplication complexToolApplication;
    private Screen screen;
    private StringVariable busyTitleVariable;
    private StringVariable busyMessageVariable;
    private String uniqueScreenName;

    /**
     * Constructor for a Busy Screen.
     *
     * @param complexToolApplication the {@link ComplexToolApplication}
     */
    public BusyScreen(final ComplexToolApplication complexToolApplication) {
        this.complexToolApplication = complexToolApplication;
    }

    /**
     * Display the busy screen with title and message
     *
     * @param title title for busy screen
     * @param message message for busy screen
     */
    public void showBusyScreen(final String title, final String message) {
        // Without an application this does nothing, and no screen is recorded.
        if (complexToolApplication != null) {
            // If previous screen is still open, close it
            if (screen != null) {
                // Closes the earlier screen first, so each instance tracks at most one open busy
                // screen.
                closeBusyScreen();
            }

            // Create the arguments for the screen
            List<Argument> arguments = new ArrayList<>();
            // The variables are kept so updateBusyScreen can change their values later without
            // reopening the screen.
            busyTitleVariable = new StringVariable(title);
            arguments.add(new InboundArgument("BUSY_TITLE", busyTitleVariable));
            busyMessageVariable = new StringVariable(message);
            arguments.add(new InboundArgument("BUSY_MESSAGE", busyMessageVariable));

            // Create screen call
            try {
                // A random UUID suffix gives every opened screen a distinct name.
                uniqueScreenName = "FDT_HOST_BUSY_SCREEN@" + UUID.randomUUID();
                StringLiteral uniqueName = new StringLiteral(uniqueScreenName);
                LOG.trace("Calling openScreen on \"{}\"", uniqueScreenName);
                screen = complexToolApplication.openScreen(uniqueName.getValue()
                        , arguments.toArray(new Argument[arguments.size()]));
            } catch (final ScreenNotAvailableException e) {
                // On failure screen stays null, so update and close calls become no-ops until the
                // next successful show.
                LOG.error("Could not create screen \"{}\"", uniqueScreenName, e);
            }
        }
    }

    /**
     * Update the currently displayed busy screen
     *
     * @param title updated value for title
     * @param message updated value for message
     */
    public void updateBusyScreen(final String title, final String message) {
        // Only the values of the variables passed as inbound arguments change here; no new screen
        // is opened.
        if (screen != null) {
            // Simply update the values of the string variables
            busyTitleVariable.setValue(title);
            busyMessageVariable.setValue(message);
        }
    }

    /**
     * Close the busy screen
     */
    public void closeBusyScreen() {
        // A screen with a null name is dropped without sending CloseScreen.
        if (screen != null && screen.getName() != null) {
            try {
                LOG.trace("Sending CloseScreen on screen \"{}\"", screen.getName());
                CommandHelper.getCommandInvoker().invoke(new CloseScreen(screen));
            } catch (final Exception e) {
                // A failed close is only traced.
                LOG.trace("Could not invoke CloseScreen command.", e);
            }
        }
        // Cleared in every case, so a failed close is never retried.
        screen = null;
    }


}
