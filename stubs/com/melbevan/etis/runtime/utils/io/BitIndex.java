// Stand-in for the ETIS runtime's bit position inside a byte collection (bit 0 = LSB of the last byte).
package com.melbevan.etis.runtime.utils.io;

/**
 * A bit of a big-endian byte collection of a given total length. Bit 0 is the least significant bit of the last
 * byte; bit numbers grow towards the first byte.
 */
public final class BitIndex {

    private final int totalBits;
    private final int bitNumber;

    public BitIndex(DataLength total, int bitNumber) {
        this.totalBits = total.getBitCount();
        this.bitNumber = bitNumber;
    }

    /** The number of bits from this bit down to {@code lower}, both included (this - lower + 1). */
    public DataLength getDifferenceAsLength(BitIndex lower) {
        return new DataLength(bitNumber - lower.bitNumber + 1, LengthUnit.BIT);
    }

    int getBitNumber() {
        return bitNumber;
    }

    @Override
    public String toString() {
        return "bit " + bitNumber + " of " + totalBits;
    }
}
