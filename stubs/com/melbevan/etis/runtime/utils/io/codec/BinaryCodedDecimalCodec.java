// Stand-in for the ETIS runtime's codec of binary-coded decimals (two decimal digits per byte).
package com.melbevan.etis.runtime.utils.io.codec;

import com.melbevan.etis.runtime.services.common.exceptions.DataDecodingException;
import com.melbevan.etis.runtime.services.common.exceptions.DataEncodingException;

import java.nio.ByteBuffer;

/** Packed BCD, big-endian: bytes 12 34 are 1234. As Long. */
public class BinaryCodedDecimalCodec extends NumericCodec<Long> {

    @Override
    public Class<Long> getTargetClass() {
        return Long.class;
    }

    @Override
    public Long decode(ByteBuffer data) throws DataDecodingException {
        byte[] bytes = remaining(data);
        if (bytes.length == 0 || bytes.length > 9) {
            throw new DataDecodingException("Cannot decode " + bytes.length + " bytes as BCD");
        }
        long value = 0;
        for (byte b : bytes) {
            int high = (b >> 4) & 0x0F;
            int low = b & 0x0F;
            if (high > 9 || low > 9) {
                throw new DataDecodingException(String.format("%02X is not a BCD byte", b & 0xFF));
            }
            value = value * 100 + high * 10 + low;
        }
        return value;
    }

    @Override
    public void encode(Long value, ByteBuffer data) throws DataEncodingException {
        if (value < 0) {
            throw new DataEncodingException("BCD cannot hold the negative value " + value);
        }
        byte[] bytes = new byte[data.remaining()];
        long rest = value;
        for (int i = bytes.length - 1; i >= 0; i--) {
            bytes[i] = (byte) (((rest / 10 % 10) << 4) | (rest % 10));
            rest /= 100;
        }
        if (rest != 0) {
            throw new DataEncodingException("BCD value " + value + " does not fit in " + bytes.length + " bytes");
        }
        data.put(bytes);
    }

    @Override
    public int getMinimumByteSize(Long value) {
        return (Long.toString(Math.abs(value)).length() + 1) / 2;
    }
}
