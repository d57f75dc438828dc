// Stand-in for the J2534 pass-thru API's error codes (SAE J2534-1), as the device reports them.
package com.melbevan.etis.runtime.vci.j2534.api;

public enum ErrorCode {
    ERR_FAILED,
    ERR_DEVICE_NOT_CONNECTED,
    ERR_TIMEOUT,
    ERR_CHANNEL_IN_USE
}
