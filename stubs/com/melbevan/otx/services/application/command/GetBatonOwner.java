// Stand-in for the host platform's command that tells which application holds the baton (the running application).
package com.melbevan.otx.services.application.command;

import com.melbevan.otx.command.Command;
import com.melbevan.otx.services.application.model.BatonOwner;

import standin.StandInHost;

/** Answers the running application of the stand-in host ({@code StandInHost.application}); null when none runs. */
public class GetBatonOwner implements Command<BatonOwner> {

    @Override
    public BatonOwner execute() {
        return StandInHost.application == null ? null : new BatonOwner(StandInHost.application);
    }
}
