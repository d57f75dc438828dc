// Stand-in for the host's close-screen command: closes a screen the application opened.
package com.melbevan.otx.services.ui.command;

import com.melbevan.etis.runtime.apps.otx.utils.types.hmi.Screen;
import com.melbevan.otx.command.Command;

public class CloseScreen implements Command<Void> {

    private final Screen screen;

    public CloseScreen(Screen screen) {
        this.screen = screen;
    }

    @Override
    public Void execute() {
        if (screen == null) {
            throw new IllegalArgumentException("CloseScreen: no screen");
        }
        screen.close();
        return null;
    }
}
