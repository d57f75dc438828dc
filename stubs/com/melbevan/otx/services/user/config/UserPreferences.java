// Stand-in for the host's user preferences: the screens the user has set to acknowledge automatically.
package com.melbevan.otx.services.user.config;

import java.util.List;

public class UserPreferences {

    private List<AutoAcknowledgeScreens> autoAcknowledgeScreens;

    /** The auto-acknowledged screens, or null when none was ever saved. */
    public List<AutoAcknowledgeScreens> getAutoAcknowledgeScreens() {
        return autoAcknowledgeScreens;
    }

    public void setAutoAcknowledgeScreens(List<AutoAcknowledgeScreens> autoAcknowledgeScreens) {
        this.autoAcknowledgeScreens = autoAcknowledgeScreens;
    }
}
