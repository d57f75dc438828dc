// Stand-in for the ETIS runtime's codec base class: byte-collection calls forwarded to the ByteBuffer forms.
package com.melbevan.etis.runtime.utils.io.codec;

import com.melbevan.etis.runtime.services.common.exceptions.DataDecodingException;
import com.melbevan.etis.runtime.services.common.exceptions.DataEncodingException;
import com.melbevan.etis.runtime.utils.io.ByteCollection;

import java.nio.ByteBuffer;

/**
 * A codec whose subclasses decode the remaining bytes of a buffer and encode a value into all remaining bytes of a
 * buffer.
 */
public abstract class AbstractCodec<T> implements Codec<T> {

    protected AbstractCodec() {
    }

    /** Decodes the buffer's remaining bytes. */
    public abstract T decode(ByteBuffer data) throws DataDecodingException;

    /** Encodes the value into all of the buffer's remaining bytes. */
    public abstract void encode(T value, ByteBuffer data) throws DataEncodingException;

    @Override
    public T decode(ByteCollection data) throws DataDecodingException {
        return decode(ByteBuffer.wrap(data.toArray()));
    }

    @Override
    public ByteCollection encode(T value) throws DataEncodingException {
        return encode(value, 0);
    }

    @Override
    public ByteCollection encode(T value, int bytes) throws DataEncodingException {
        ByteBuffer buffer = ByteBuffer.allocate(bytes > 0 ? bytes : getMinimumByteSize(value));
        encode(value, buffer);
        return ByteCollection.createWrap(buffer.array());
    }

    /** The remaining bytes of a buffer, consumed. */
    protected static byte[] remaining(ByteBuffer data) {
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        return bytes;
    }
}
