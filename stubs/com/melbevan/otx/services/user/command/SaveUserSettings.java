// Stand-in for the host platform's command that saves the user's settings.
package com.melbevan.otx.services.user.command;

import com.melbevan.otx.command.Command;
import com.melbevan.otx.services.user.config.UserSettings;

import standin.StandInHost;

/** Saves the settings as {@code StandInHost.userSettings}. */
public class SaveUserSettings implements Command<Void> {

    private final UserSettings userSettings;

    public SaveUserSettings(UserSettings userSettings) {
        this.userSettings = userSettings;
    }

    @Override
    public Void execute() {
        StandInHost.userSettings = userSettings;
        return null;
    }
}
