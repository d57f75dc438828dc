// Stand-in for the ETIS runtime's diagnostic trouble code: its 2-byte SAE J2012 number (0x0340 = P0340).
package com.melbevan.etis.runtime.mdx;

/** A DTC by number; the two high bits of the number give the letter (P, C, B, U). Equal by number. */
public class Dtc {

    private final int number;

    public Dtc(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Dtc && ((Dtc) other).number == number;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(number);
    }

    /** The SAE form, e.g. "P0340" or "U0109". */
    @Override
    public String toString() {
        return "PCBU".charAt((number >> 14) & 3) + String.format("%04X", number & 0x3FFF);
    }
}
