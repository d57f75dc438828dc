// Stand-in for the host platform's command that stores a session (feedback) event on the back end.
package com.melbevan.otx.services.session.command;

import com.melbevan.otx.command.Command;
import com.melbevan.otx.services.session.feedback.model_.fdrs.Event;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import standin.StandInHost;

/** Stores the event: the stand-in back end keeps this command in {@code StandInHost.sent}. */
public class StoreEvent implements Command<Void> {

    private static final Logger LOG = LoggerFactory.getLogger(StoreEvent.class);

    private final Event event;

    public StoreEvent(Event event) {
        this.event = event;
    }

    @Override
    public Void execute() {
        synchronized (StandInHost.sent) {
            StandInHost.sent.add(this);
        }
        LOG.info("[stand-in back end] stored {}", this);
        return null;
    }

    @Override
    public String toString() {
        return "StoreEvent[" + event + "]";
    }
}
