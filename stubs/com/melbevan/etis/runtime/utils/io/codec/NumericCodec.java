// Stand-in for the ETIS runtime's codec of numbers.
package com.melbevan.etis.runtime.utils.io.codec;

/** A codec whose values are numbers. */
public abstract class NumericCodec<N extends Number> extends AbstractCodec<N> {

    protected NumericCodec() {
    }
}
