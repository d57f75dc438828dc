// Stand-in for the host's installation info: the FDRS directory is host property "fdrs.directory" (default: temp dir).
package com.melbevan.fdt.hmi.core.application;

import java.io.File;

import standin.StandInHost;

public final class Installation {

    private Installation() {
    }

    public static File getFDRSDirectory() {
        return new File(StandInHost.systemProperties.getOrDefault("fdrs.directory",
                System.getProperty("java.io.tmpdir")));
    }
}
