// Stand-in for the host's UI plug-in: hands out the host's screen manager service.
package com.melbevan.etis.runtime.services.ui;

import com.melbevan.etis.runtime.services.ui.screens.ScreenManagerService;

public final class UIPlugin {

    private static final UIPlugin DEFAULT = new UIPlugin();

    private final ScreenManagerService screenManagerService = new ScreenManagerService();

    private UIPlugin() {
    }

    public static UIPlugin getDefault() {
        return DEFAULT;
    }

    public ScreenManagerService getScreenManagerService() {
        return screenManagerService;
    }
}
