// Stand-in for the J2534 pass-thru API's exception: a device error with its J2534 error code.
package com.melbevan.etis.runtime.vci.j2534.api;

public class J2534Exception extends Exception {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    /** The message reads "[J2534_ERROR:ERR_...]", the form the callers search for. */
    public J2534Exception(ErrorCode errorCode) {
        super("[J2534_ERROR:" + errorCode.name() + "]");
        this.errorCode = errorCode;
    }

    public ErrorCode getEquivalentErrorCode() {
        return errorCode;
    }
}
