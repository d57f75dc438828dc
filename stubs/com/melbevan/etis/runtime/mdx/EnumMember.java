// Stand-in for the ETIS runtime's MDX enumeration member: a raw value and its text.
package com.melbevan.etis.runtime.mdx;

/** One state of an enumerated subfield. */
public class EnumMember {

    private final long value;
    private final String literal;

    public EnumMember(long value, String literal) {
        this.value = value;
        this.literal = literal;
    }

    @Override
    public String toString() {
        return value + "=" + literal;
    }
}
