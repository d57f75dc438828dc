// Stand-in for the host platform's command that gives the user's settings.
package com.melbevan.otx.services.user.command;

import com.melbevan.otx.command.Command;
import com.melbevan.otx.services.user.UserServiceException;
import com.melbevan.otx.services.user.config.UserSettings;

import standin.StandInHost;

/** Answers {@code StandInHost.userSettings}; fails with a {@link UserServiceException} when there are none. */
public class GetUserSettings implements Command<UserSettings> {

    @Override
    public UserSettings execute() {
        if (StandInHost.userSettings == null) {
            throw new UserServiceException("No user settings");
        }
        return StandInHost.userSettings;
    }
}
