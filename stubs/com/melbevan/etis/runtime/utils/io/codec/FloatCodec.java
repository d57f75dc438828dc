// Stand-in for the ETIS runtime's codec of big-endian IEEE-754 floating-point numbers.
package com.melbevan.etis.runtime.utils.io.codec;

import com.melbevan.etis.runtime.services.common.exceptions.DataDecodingException;
import com.melbevan.etis.runtime.services.common.exceptions.DataEncodingException;

import java.nio.ByteBuffer;

/** IEEE-754 single (4 bytes) or double (8 bytes) precision, big-endian, as Double. */
public class FloatCodec extends NumericCodec<Double> {

    @Override
    public Class<Double> getTargetClass() {
        return Double.class;
    }

    @Override
    public Double decode(ByteBuffer data) throws DataDecodingException {
        switch (data.remaining()) {
            case 4:
                return (double) data.getFloat();
            case 8:
                return data.getDouble();
            default:
                throw new DataDecodingException("A float needs 4 or 8 bytes, not " + data.remaining());
        }
    }

    @Override
    public void encode(Double value, ByteBuffer data) throws DataEncodingException {
        switch (data.remaining()) {
            case 4:
                data.putFloat(value.floatValue());
                break;
            case 8:
                data.putDouble(value);
                break;
            default:
                throw new DataEncodingException("A float needs 4 or 8 bytes, not " + data.remaining());
        }
    }

    @Override
    public int getMinimumByteSize(Double value) {
        return 4;
    }
}
