// Stand-in for the vehicle-domain (DSP) ASCII conversion of a subfield: text padded with a fill byte.
package com.melbevan.dsp.domain.vehicle.data.module.did;

/** Text in a subfield, padded with the fill byte on the left (right-justified) or on the right. */
public class AsciiDidParameter extends DidParameter {

    private final byte fillValue;
    private final boolean rightJustified;

    public AsciiDidParameter(byte fillValue, boolean rightJustified) {
        this.fillValue = fillValue;
        this.rightJustified = rightJustified;
    }

    public byte getFillValue() {
        return fillValue;
    }

    public boolean getRightJustifiedValue() {
        return rightJustified;
    }
}
