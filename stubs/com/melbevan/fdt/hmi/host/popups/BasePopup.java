// Stand-in for the host's popup base: prints the popup instead of opening a window and takes the queued answer.
package com.melbevan.fdt.hmi.host.popups;

import com.melbevan.fdt.hmi.core.application.HmiApplicationManager;

import java.util.Map;

import standin.StandInHost;

/**
 * A modal popup. {@link #doModal()} prints its title, lines and buttons (each with the number it answers), then takes
 * {@code StandInHost.nextPopupAnswer(default button)} as the button pressed; an answer that is no button of the
 * popup closes it, which answers {@link #CANCEL}.
 */
public abstract class BasePopup {

    /** The number of an OK (main) button, as SWT.OK. */
    public static final int OK = 32;
    /** The number of a cancel button, and of a popup closed without a button, as SWT.CANCEL. */
    public static final int CANCEL = 256;

    private static final PopupManager POPUP_MANAGER = new PopupManager();

    private volatile int userSelection = CANCEL;

    public static PopupManager getPopupManager() {
        return POPUP_MANAGER;
    }

    /** Shows the popup and returns once a button was pressed. */
    public void doModal() {
        StringBuilder shown = new StringBuilder("[stand-in popup] ").append(title());
        for (String line : lines()) {
            shown.append(System.lineSeparator()).append("    ").append(line);
        }
        shown.append(System.lineSeparator()).append("    buttons:");
        int defaultButton = defaultButton();
        for (Map.Entry<String, Integer> button : buttons().entrySet()) {
            shown.append(" [").append(button.getKey()).append('=').append(button.getValue()).append(']');
        }
        shown.append(" (default ").append(defaultButton).append(')');
        System.out.println(shown);
        int answer = StandInHost.nextPopupAnswer(defaultButton);
        if (!buttons().containsValue(answer)) {
            System.out.println("[stand-in popup] " + answer + " is no button of this popup: closed (" + CANCEL + ")");
            answer = CANCEL;
        }
        userSelection = answer;
        answered(answer);
    }

    /** The number of the button pressed ({@link #CANCEL} before doModal). */
    public int getUserSelection() {
        return userSelection;
    }

    public void dispose() {
        System.out.println("[stand-in popup] " + title() + ": closed");
    }

    protected abstract String title();

    protected abstract String[] lines();

    /** The buttons shown: label to the number pressing it answers, in display order. */
    protected abstract Map<String, Integer> buttons();

    protected abstract int defaultButton();

    /** Called by doModal with the button pressed. */
    protected void answered(int selection) {
    }

    /** The host's popup manager. */
    public static class PopupManager {

        private final HmiApplicationManager hmiApplicationManager = new HmiApplicationManager();

        public HmiApplicationManager getHmiApplicationManager() {
            return hmiApplicationManager;
        }
    }
}
