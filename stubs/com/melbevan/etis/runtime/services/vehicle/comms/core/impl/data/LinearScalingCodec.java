// Stand-in for the ETIS runtime's linear scaling codec: physical value = raw x numerator / denominator + offset.
package com.melbevan.etis.runtime.services.vehicle.comms.core.impl.data;

import com.melbevan.etis.runtime.services.common.exceptions.DataDecodingException;
import com.melbevan.etis.runtime.services.common.exceptions.DataEncodingException;
import com.melbevan.etis.runtime.utils.io.codec.NumericCodec;

import java.nio.ByteBuffer;

/**
 * Decodes the raw number of an inner numeric codec and scales it: raw x numerator / denominator + offset, as a
 * Double. Encoding inverts the scaling (rounded to an integer for integer raw codecs).
 */
public class LinearScalingCodec<N extends Number> extends NumericCodec<N> {

    private final double numerator;
    private final double denominator;
    private final double offset;
    private final NumericCodec<Number> rawCodec;

    @SuppressWarnings("unchecked")
    public LinearScalingCodec(Double numerator, Double denominator, Double offset,
            NumericCodec<? extends Number> rawCodec) {
        this.numerator = numerator;
        this.denominator = denominator;
        this.offset = offset;
        this.rawCodec = (NumericCodec<Number>) rawCodec;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Class<N> getTargetClass() {
        return (Class<N>) Double.class;
    }

    @Override
    @SuppressWarnings("unchecked")
    public N decode(ByteBuffer data) throws DataDecodingException {
        if (denominator == 0) {
            throw new DataDecodingException("Scaling with a zero denominator");
        }
        double raw = rawCodec.decode(data).doubleValue();
        return (N) Double.valueOf(raw * numerator / denominator + offset);
    }

    @Override
    public void encode(N value, ByteBuffer data) throws DataEncodingException {
        rawCodec.encode(toRaw(value), data);
    }

    @Override
    public int getMinimumByteSize(N value) throws DataEncodingException {
        return rawCodec.getMinimumByteSize(toRaw(value));
    }

    private Number toRaw(N value) throws DataEncodingException {
        if (numerator == 0) {
            throw new DataEncodingException("Scaling with a zero numerator cannot be inverted");
        }
        double raw = (value.doubleValue() - offset) * denominator / numerator;
        return Double.class.equals(rawCodec.getTargetClass()) ? (Number) raw : (Number) Math.round(raw);
    }
}
