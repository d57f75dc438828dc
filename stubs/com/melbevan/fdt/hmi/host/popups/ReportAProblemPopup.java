// Stand-in for the host's Report-a-Problem popup: keeps the MDX file references the application hands it.
package com.melbevan.fdt.hmi.host.popups;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ReportAProblemPopup {

    private static volatile Map<String, String> mdxFilesReferences = Collections.emptyMap();

    private ReportAProblemPopup() {
    }

    /** The MDX file reference (proc UID) by module acronym, for a problem report. */
    public static void setMdxFilesReferences(Map<String, String> references) {
        mdxFilesReferences = Collections.unmodifiableMap(new LinkedHashMap<>(references));
        System.out.println("[stand-in popup] Report a Problem: MDX file references " + mdxFilesReferences);
    }

    public static Map<String, String> getMdxFilesReferences() {
        return mdxFilesReferences;
    }
}
