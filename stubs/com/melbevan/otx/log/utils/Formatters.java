// Stand-in for the host's log formatting helpers (hexadecimal node addresses, DIDs, codes).
package com.melbevan.otx.log.utils;

public final class Formatters {

    private Formatters() {
    }

    /** At least 4 upper-case hex digits with a "0x" prefix, e.g. 0x07E0. */
    public static String hex4uc(int value) {
        return "0x" + hex4ucBare(value);
    }

    /** At least 4 upper-case hex digits, e.g. 07E0. */
    public static String hex4ucBare(int value) {
        return String.format("%04X", value);
    }
}
