// Stand-in for the ETIS runtime's bit arithmetic helpers.
package com.melbevan.etis.runtime.utils.io;

public final class BitUtils {

    private BitUtils() {
    }

    /** The number of bytes that hold the given number of bits (rounded up). */
    public static int getByteLength(int bits) {
        return (bits + 7) / 8;
    }
}
