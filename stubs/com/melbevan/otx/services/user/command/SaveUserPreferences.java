// Stand-in for the host platform's command that saves the user's preferences.
package com.melbevan.otx.services.user.command;

import com.melbevan.otx.command.Command;
import com.melbevan.otx.services.user.config.UserPreferences;

import standin.StandInHost;

/** Saves the preferences as {@code StandInHost.userPreferences}. */
public class SaveUserPreferences implements Command<Void> {

    private final UserPreferences userPreferences;

    public SaveUserPreferences(UserPreferences userPreferences) {
        this.userPreferences = userPreferences;
    }

    @Override
    public Void execute() {
        StandInHost.userPreferences = userPreferences;
        return null;
    }
}
