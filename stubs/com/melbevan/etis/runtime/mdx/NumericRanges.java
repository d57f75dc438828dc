// Stand-in for the ETIS runtime's MDX numeric ranges: the valid minimum and maximum of a subfield.
package com.melbevan.etis.runtime.mdx;

/** The valid range of a numeric subfield. */
public class NumericRanges {

    private final double minimum;
    private final double maximum;

    public NumericRanges(double minimum, double maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    @Override
    public String toString() {
        return "[" + minimum + ", " + maximum + "]";
    }
}
