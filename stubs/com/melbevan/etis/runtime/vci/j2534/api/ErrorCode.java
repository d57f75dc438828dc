// Stand-in for the J2534 pass-thru API's error codes (SAE J2534-1), as the device reports them.
package com.melbevan.etis.runtime.vci.j2534.api;

public enum ErrorCode {
    ERR_FAILED(0x07),
    ERR_DEVICE_NOT_CONNECTED(0x08),
    ERR_TIMEOUT(0x09),
    ERR_CHANNEL_IN_USE(0x14);

    private final int code;

    ErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
