// Stand-in for the host platform's command that tells whether the host works online or offline.
package com.melbevan.otx.services.system.command;

import com.melbevan.otx.command.Command;
import com.melbevan.otx.services.system.ConnectivityMode;

import standin.StandInHost;

/** Answers {@code StandInHost.connectivityMode}. */
public class GetConnectivityMode implements Command<ConnectivityMode> {

    @Override
    public ConnectivityMode execute() {
        return StandInHost.connectivityMode;
    }
}
