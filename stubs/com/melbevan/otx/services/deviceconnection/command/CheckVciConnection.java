// Stand-in for the host platform's command that checks whether the VCI device is connected.
package com.melbevan.otx.services.deviceconnection.command;

import com.melbevan.otx.command.Command;

import standin.StandInHost;

/** Answers whether the device to the simulated vehicle is connected ({@code StandInHost.vehicle.deviceConnected}). */
public class CheckVciConnection implements Command<Boolean> {

    @Override
    public Boolean execute() {
        return StandInHost.vehicle.deviceConnected;
    }
}
