// Stand-in for the host platform's command that gives the logged-in user.
package com.melbevan.otx.services.user.command;

import com.melbevan.otx.command.Command;
import com.melbevan.otx.services.user.UserServiceException;
import com.melbevan.otx.services.user.ViewUserData;

import standin.StandInHost;

/** Answers {@code StandInHost.user}; fails with a {@link UserServiceException} when no user is logged in. */
public class GetUser implements Command<ViewUserData> {

    @Override
    public ViewUserData execute() {
        if (StandInHost.user == null) {
            throw new UserServiceException("No user logged in");
        }
        return StandInHost.user;
    }
}
