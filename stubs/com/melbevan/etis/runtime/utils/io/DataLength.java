// Stand-in for the ETIS runtime's data length: a number of bits or bytes.
package com.melbevan.etis.runtime.utils.io;

/** A length of data, in the unit it was given in. */
public final class DataLength {

    private final int length;
    private final LengthUnit unit;

    public DataLength(int length, LengthUnit unit) {
        this.length = length;
        this.unit = unit;
    }

    /** The length in its own unit. */
    public int getLength() {
        return length;
    }

    int getBitCount() {
        return unit.toBits(length);
    }

    @Override
    public String toString() {
        return length + " " + unit;
    }
}
