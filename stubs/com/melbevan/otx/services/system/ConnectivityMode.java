// Stand-in for the host's connectivity mode (on line with the back end, or off line).
package com.melbevan.otx.services.system;

public enum ConnectivityMode {
    ONLINE,
    OFFLINE
}
