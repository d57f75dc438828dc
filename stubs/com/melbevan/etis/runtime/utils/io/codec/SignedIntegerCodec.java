// Stand-in for the ETIS runtime's codec of big-endian two's-complement integers.
package com.melbevan.etis.runtime.utils.io.codec;

import com.melbevan.etis.runtime.services.common.exceptions.DataDecodingException;
import com.melbevan.etis.runtime.services.common.exceptions.DataEncodingException;

import java.math.BigInteger;
import java.nio.ByteBuffer;

/** Big-endian two's-complement integers (the sign is the top bit of the first byte), as Long. */
public class SignedIntegerCodec extends NumericCodec<Long> {

    public static final SignedIntegerCodec SINGLETON = new SignedIntegerCodec();

    @Override
    public Class<Long> getTargetClass() {
        return Long.class;
    }

    @Override
    public Long decode(ByteBuffer data) throws DataDecodingException {
        byte[] bytes = remaining(data);
        if (bytes.length == 0) {
            throw new DataDecodingException("No bytes to decode as a signed integer");
        }
        if (bytes.length > 8) {
            throw new DataDecodingException("Signed value of " + bytes.length + " bytes is too large for a Long");
        }
        return new BigInteger(bytes).longValue();
    }

    @Override
    public void encode(Long value, ByteBuffer data) throws DataEncodingException {
        int size = data.remaining();
        if (size < 8 && (value < -(1L << (8 * size - 1)) || value >= 1L << (8 * size - 1))) {
            throw new DataEncodingException("Signed value " + value + " does not fit in " + size + " bytes");
        }
        for (int i = size - 1; i >= 0; i--) {
            data.put(i < 8 ? (byte) (value >> (8 * i)) : (byte) (value < 0 ? -1 : 0));
        }
    }

    @Override
    public int getMinimumByteSize(Long value) {
        return Math.max(1, (BigInteger.valueOf(value).bitLength() + 1 + 7) / 8);
    }
}
