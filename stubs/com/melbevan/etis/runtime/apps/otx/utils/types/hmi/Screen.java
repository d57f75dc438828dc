// Stand-in for the host's screen handle: a screen opened by the running application, open until closed.
package com.melbevan.etis.runtime.apps.otx.utils.types.hmi;

import com.melbevan.etis.runtime.services.ui.screens.arguments.Argument;

import java.util.Arrays;
import java.util.List;

/** A screen the host shows: its unique name, its arguments, and whether it is closed. */
public class Screen {

    private final String name;
    private final List<Argument> arguments;
    private volatile boolean closed;

    public Screen(String name, Argument[] arguments) {
        this.name = name;
        this.arguments = Arrays.asList(arguments.clone());
    }

    public String getName() {
        return name;
    }

    public List<Argument> getArguments() {
        return arguments;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Closes the screen (the user answered it, or the application sent CloseScreen). */
    public void close() {
        if (!closed) {
            closed = true;
            System.out.println("[stand-in screen] closed " + name);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
