// Stand-in for the host platform's Data Logger popup "communication interrupted": true = carry on, false = stop.
package com.melbevan.fdt.hmi.core.commands;

import com.melbevan.otx.command.Command;

import standin.StandInHost;

/**
 * Shows (prints) the Data Logger live-display popup saying that communication with the vehicle was interrupted,
 * and answers with the next popup answer queued in the stand-in host: 256 (cancel) gives false, any other button
 * true; with none queued the default button 3 (retry) is taken.
 */
public class DLLivedisplayCommsInteruptPopupCommand implements Command<Boolean> {

    static final int RETRY = 3;
    static final int CANCEL = 256;

    @Override
    public Boolean execute() {
        System.out.println("[stand-in popup] Data Logger live display: communication with the vehicle was"
                + " interrupted. Buttons: Retry(" + RETRY + ") Cancel(" + CANCEL + ")");
        return StandInHost.nextPopupAnswer(RETRY) != CANCEL;
    }
}
