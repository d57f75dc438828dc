// Stand-in for the host's author log: keeps each entry in the stand-in host's author log and logs it.
package com.melbevan.fdt.hmi.core.application;

import com.melbevan.otx.services.application.model.Application;
import com.melbevan.service.application.model.ApplicationState;
import com.melbevan.service.application.model.ApplicationStateSubtype;
import com.melbevan.service.application.model.Severity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import standin.StandInHost;

/** Each call adds one line to {@code StandInHost.authorLog}: "INFO|ERROR|APP_ERROR &lt;procUid&gt;: text". */
public final class AuthorLogUtil {

    private static final Logger LOG = LoggerFactory.getLogger(AuthorLogUtil.class);

    private AuthorLogUtil() {
    }

    public static void createAuthorLogInfo(Application application, String message) {
        add("INFO " + id(application) + ": " + message);
    }

    public static void createAuthorErrorLogSnapshot(Application application, String message, Exception exception) {
        add("ERROR " + id(application) + ": " + message + " (" + exception + ")");
    }

    public static void storeApplicationError(Application application, Exception exception, ApplicationState state,
            Severity severity, ApplicationStateSubtype subtype) {
        add("APP_ERROR " + id(application) + ": " + state + "/" + subtype + " severity " + severity + " (" + exception
                + ")");
    }

    private static String id(Application application) {
        return application == null ? "<no application>" : application.getProcUid();
    }

    private static void add(String line) {
        StandInHost.authorLog.add(line);
        LOG.info("[author log] {}", line);
    }
}
