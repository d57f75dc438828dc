// Stand-in for the host's simple message popup (1 to 3 buttons): printed, answered from StandInHost.popupAnswers.
package com.melbevan.fdt.hmi.host.popups;

import java.util.LinkedHashMap;
import java.util.Map;

import standin.StandInHost;

/**
 * A message popup. Button numbers: the main button {@link #OK} (32), the cancel button {@link #CANCEL} (256), the
 * extra button {@link #EXTRA} (64). Texts that are not marked translated are keys, shown translated. The default
 * button is the only button of a 1-button popup, else the cancel button (the main one when cancel is disabled).
 */
public class SimplePopup extends BasePopup {

    /** The number of the extra (third) button. */
    public static final int EXTRA = 64;

    private final String title;
    private final String[] lines;
    private final Map<String, Integer> buttons = new LinkedHashMap<>();
    private final int defaultButton;

    public SimplePopup(String title, String[] lines, String button) {
        this(title, lines, null, button, null, false, true, true);
    }

    public SimplePopup(String title, String[] lines, String button, boolean translated) {
        this(title, lines, null, button, null, translated, true, true);
    }

    public SimplePopup(String title, String[] lines, String button, boolean translated, String urlTitle, String url) {
        this(title, withLink(lines, translated, urlTitle, url), null, button, null, translated, true, true);
    }

    public SimplePopup(String title, String[] lines, String cancelButton, String button, boolean translated) {
        this(title, lines, cancelButton, button, null, translated, true, true);
    }

    public SimplePopup(String title, String[] lines, String cancelButton, String button, String extraButton,
            boolean translated, boolean closeVisible) {
        this(title, lines, cancelButton, button, extraButton, translated, true, true);
    }

    public SimplePopup(String title, String[] lines, String cancelButton, String button, boolean translated,
            boolean closeVisible, boolean cancelEnabled, boolean buttonEnabled) {
        this(title, lines, cancelButton, button, null, translated, cancelEnabled, buttonEnabled);
    }

    private SimplePopup(String title, String[] lines, String cancelButton, String button, String extraButton,
            boolean translated, boolean cancelEnabled, boolean buttonEnabled) {
        this.title = text(title, translated);
        this.lines = new String[lines == null ? 0 : lines.length];
        for (int i = 0; i < this.lines.length; i++) {
            this.lines[i] = text(lines[i], translated);
        }
        addButton(cancelButton, translated, cancelEnabled, CANCEL);
        addButton(button, translated, buttonEnabled, OK);
        addButton(extraButton, translated, true, EXTRA);
        if (buttons.size() > 1 && cancelButton != null && cancelEnabled) {
            defaultButton = CANCEL;
        } else {
            defaultButton = OK;
        }
    }

    /** The number of the button pressed, as {@link #getUserSelection()}. */
    public int getUserAction() {
        return getUserSelection();
    }

    @Override
    protected String title() {
        return title;
    }

    @Override
    protected String[] lines() {
        return lines.clone();
    }

    @Override
    protected Map<String, Integer> buttons() {
        return buttons;
    }

    @Override
    protected int defaultButton() {
        return defaultButton;
    }

    private void addButton(String label, boolean translated, boolean enabled, int number) {
        if (label != null) {
            buttons.put(text(label, translated) + (enabled ? "" : " (disabled)"), number);
        }
    }

    private static String text(String text, boolean translated) {
        return translated || text == null ? text : StandInHost.translate(text);
    }

    private static String[] withLink(String[] lines, boolean translated, String urlTitle, String url) {
        String[] all = new String[(lines == null ? 0 : lines.length) + 1];
        for (int i = 0; i < all.length - 1; i++) {
            all[i] = lines[i];
        }
        all[all.length - 1] = (translated ? urlTitle : StandInHost.translate(urlTitle)) + " <" + url + ">";
        return all;
    }
}
