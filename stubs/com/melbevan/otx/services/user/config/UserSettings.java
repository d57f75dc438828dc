// Stand-in for the host's user settings: regional settings and UI settings (font sizes per tool).
package com.melbevan.otx.services.user.config;

import java.util.ArrayList;
import java.util.List;

public class UserSettings {

    private final RegionalSettings regionalSettings;
    private final UISettings uiSettings = new UISettings();

    public UserSettings(RegionalSettings regionalSettings) {
        this.regionalSettings = regionalSettings;
    }

    public RegionalSettings getRegionalSettings() {
        return regionalSettings;
    }

    public UISettings getUISettings() {
        return uiSettings;
    }

    /** The user's UI settings. */
    public static class UISettings {

        private final List<ToolFontSettings> fontSize = new ArrayList<>();

        /** The font size of each tool; the list is live. */
        public List<ToolFontSettings> getFontSize() {
            return fontSize;
        }
    }
}
