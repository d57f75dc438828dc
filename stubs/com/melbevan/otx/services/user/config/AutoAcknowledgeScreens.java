// Stand-in for the host's user preference that a module's screen is acknowledged automatically.
package com.melbevan.otx.services.user.config;

public class AutoAcknowledgeScreens {

    private final String module;
    private final String screenName;
    private boolean autoAcknowledged;

    public AutoAcknowledgeScreens(String module, String screenName, boolean autoAcknowledged) {
        this.module = module;
        this.screenName = screenName;
        this.autoAcknowledged = autoAcknowledged;
    }

    public String getModule() {
        return module;
    }

    public String getScreenName() {
        return screenName;
    }

    public void setAutoAcknowledged(boolean autoAcknowledged) {
        this.autoAcknowledged = autoAcknowledged;
    }

    @Override
    public String toString() {
        return module + "/" + screenName + "=" + autoAcknowledged;
    }
}
