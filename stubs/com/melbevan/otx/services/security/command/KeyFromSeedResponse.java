// Stand-in for the host security service's key-from-seed answer.
package com.melbevan.otx.services.security.command;

public class KeyFromSeedResponse {

    private final String securityKey;

    public KeyFromSeedResponse(String securityKey) {
        this.securityKey = securityKey;
    }

    /** The key as upper-case hex without separators. */
    public String getSecurityKey() {
        return securityKey;
    }
}
