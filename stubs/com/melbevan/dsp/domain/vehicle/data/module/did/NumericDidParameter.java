// Stand-in for the vehicle-domain (DSP) numeric conversion of a subfield: raw x numerator / denominator + offset.
package com.melbevan.dsp.domain.vehicle.data.module.did;

/** Linear scaling of a raw number into a value in a unit. */
public class NumericDidParameter extends DidParameter {

    private final String unit;
    private final double numerator;
    private final double denominator;
    private final double offset;

    /** @param unit the unit's literal, e.g. "km/h" */
    public NumericDidParameter(String unit, double numerator, double denominator, double offset) {
        this.unit = unit;
        this.numerator = numerator;
        this.denominator = denominator;
        this.offset = offset;
    }

    public String getUnit() {
        return unit;
    }

    public double getNumerator() {
        return numerator;
    }

    public double getDenominator() {
        return denominator;
    }

    public double getOffset() {
        return offset;
    }
}
