// Stand-in for the host's answer to a device problem: go on (retry) or cancel.
package com.melbevan.fdt.hmi.core.device;

public enum DeviceHandlingResponse {
    OK_RETRY,
    CANCEL
}
