// Stand-in for the host platform's command that gives the host's (FSS tool API) version number.
package com.melbevan.otx.services.system.command;

import com.melbevan.otx.command.Command;

import standin.StandInHost;

/** Answers the host system property {@value #VERSION_PROPERTY} ({@code StandInHost.systemProperties}), or null. */
public class RequestVersionNumber implements Command<String> {

    /** The system property that holds the host's version number. */
    public static final String VERSION_PROPERTY = "version.number";

    @Override
    public String execute() {
        return StandInHost.systemProperties.get(VERSION_PROPERTY);
    }
}
