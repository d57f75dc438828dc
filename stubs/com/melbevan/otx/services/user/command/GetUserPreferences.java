// Stand-in for the host platform's command that gives the user's preferences.
package com.melbevan.otx.services.user.command;

import com.melbevan.otx.command.Command;
import com.melbevan.otx.services.user.UserServiceException;
import com.melbevan.otx.services.user.config.UserPreferences;

import standin.StandInHost;

/** Answers {@code StandInHost.userPreferences}; fails with a {@link UserServiceException} when there are none. */
public class GetUserPreferences implements Command<UserPreferences> {

    @Override
    public UserPreferences execute() {
        if (StandInHost.userPreferences == null) {
            throw new UserServiceException("No user preferences");
        }
        return StandInHost.userPreferences;
    }
}
