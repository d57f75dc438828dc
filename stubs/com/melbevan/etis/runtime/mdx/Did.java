// Stand-in for the ETIS runtime's MDX DID: a data identifier, its size in bytes and its subfields.
package com.melbevan.etis.runtime.mdx;

import java.util.ArrayList;
import java.util.List;

/** A data identifier (e.g. 0xF40D) of a module. Equal by number. */
public class Did {

    private final int number;
    private final long size;
    private final List<SubField> subFields;

    /** A DID of {@code size} bytes with no subfields. */
    public Did(int number, long size) {
        this(number, size, new ArrayList<>());
    }

    public Did(int number, long size, List<SubField> subFields) {
        this.number = number;
        this.size = size;
        this.subFields = subFields;
    }

    /** The DID number, e.g. 0xF40D. */
    public int getNumber() {
        return number;
    }

    /** The DID's size in bytes. */
    public long getSize() {
        return size;
    }

    public List<SubField> getSubField() {
        return subFields;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Did && ((Did) other).number == number;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(number);
    }

    @Override
    public String toString() {
        return String.format("%04X", number);
    }
}
