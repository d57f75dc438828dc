// Stand-in for the ETIS runtime's MDX subfield: a named bit range (least..most significant bit) of a DID.
package com.melbevan.etis.runtime.mdx;

import java.util.Objects;

/** A named bit range of a DID; bit 0 is the least significant bit of the DID's last byte. */
public class SubField {

    private final String name;
    private final long leastSigBit;
    private final long mostSigBit;

    public SubField(String name, long leastSigBit, long mostSigBit) {
        this.name = name;
        this.leastSigBit = leastSigBit;
        this.mostSigBit = mostSigBit;
    }

    public String getName() {
        return name;
    }

    public long getLeastSigBit() {
        return leastSigBit;
    }

    public long getMostSigBit() {
        return mostSigBit;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof SubField)) {
            return false;
        }
        SubField that = (SubField) other;
        return leastSigBit == that.leastSigBit && mostSigBit == that.mostSigBit && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, leastSigBit, mostSigBit);
    }

    @Override
    public String toString() {
        return name + "[" + mostSigBit + ".." + leastSigBit + "]";
    }
}
