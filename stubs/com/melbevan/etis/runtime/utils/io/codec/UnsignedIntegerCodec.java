// Stand-in for the ETIS runtime's codec of big-endian unsigned integers.
package com.melbevan.etis.runtime.utils.io.codec;

import com.melbevan.etis.runtime.services.common.exceptions.DataDecodingException;
import com.melbevan.etis.runtime.services.common.exceptions.DataEncodingException;

import java.math.BigInteger;
import java.nio.ByteBuffer;

/** Big-endian unsigned integers, as Long. */
public class UnsignedIntegerCodec extends NumericCodec<Long> {

    public static final UnsignedIntegerCodec SINGLETON = new UnsignedIntegerCodec();

    @Override
    public Class<Long> getTargetClass() {
        return Long.class;
    }

    @Override
    public Long decode(ByteBuffer data) throws DataDecodingException {
        byte[] bytes = remaining(data);
        if (bytes.length == 0) {
            throw new DataDecodingException("No bytes to decode as an unsigned integer");
        }
        BigInteger value = new BigInteger(1, bytes);
        if (value.bitLength() > 63) {
            throw new DataDecodingException("Unsigned value too large for a Long: " + value);
        }
        return value.longValue();
    }

    @Override
    public void encode(Long value, ByteBuffer data) throws DataEncodingException {
        int size = data.remaining();
        if (value < 0 || (size < 8 && value >= 1L << (8 * size))) {
            throw new DataEncodingException("Unsigned value " + value + " does not fit in " + size + " bytes");
        }
        for (int i = size - 1; i >= 0; i--) {
            data.put(i < 8 ? (byte) (value >>> (8 * i)) : 0);
        }
    }

    @Override
    public int getMinimumByteSize(Long value) throws DataEncodingException {
        if (value < 0) {
            throw new DataEncodingException("Negative value " + value + " is not unsigned");
        }
        return Math.max(1, (64 - Long.numberOfLeadingZeros(value) + 7) / 8);
    }
}
