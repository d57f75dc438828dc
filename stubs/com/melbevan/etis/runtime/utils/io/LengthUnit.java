// Stand-in for the ETIS runtime's unit of a data length (bits or bytes).
package com.melbevan.etis.runtime.utils.io;

/** The unit a {@link DataLength} is counted in. */
public enum LengthUnit {
    BIT(1),
    BYTE(8);

    private final int bits;

    LengthUnit(int bits) {
        this.bits = bits;
    }

    int toBits(int length) {
        return length * bits;
    }
}
