// Stand-in for the host's remote-diagnosis manager: remote diagnosis is on when host property "remote.diag" is "true".
package com.melbevan.fdt.hmi.core.remotediag;

import standin.StandInHost;

public final class RemoteDiagManager {

    private RemoteDiagManager() {
    }

    public static boolean isRemoteDiag() {
        return Boolean.parseBoolean(StandInHost.systemProperties.get("remote.diag"));
    }
}
