// Stand-in for the ETIS runtime's pass-through codec: the bytes themselves are the value.
package com.melbevan.etis.runtime.services.vehicle.comms.core.impl.data;

import com.melbevan.etis.runtime.services.common.exceptions.DataEncodingException;
import com.melbevan.etis.runtime.utils.io.ByteCollection;
import com.melbevan.etis.runtime.utils.io.codec.AbstractCodec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Decodes bytes into a ByteCollection holding them; encodes a ByteCollection as its bytes. */
public class NullCodec extends AbstractCodec<ByteCollection> {

    @Override
    public Class<ByteCollection> getTargetClass() {
        return ByteCollection.class;
    }

    @Override
    public ByteCollection decode(ByteBuffer data) {
        return ByteCollection.createWrap(remaining(data));
    }

    /** Writes the value right-aligned into the buffer's remaining bytes. */
    @Override
    public void encode(ByteCollection value, ByteBuffer data) throws DataEncodingException {
        if (value.getSize() > data.remaining()) {
            throw new DataEncodingException(value + " does not fit in " + data.remaining() + " bytes");
        }
        ByteCollection sized = ByteCollection.createCopy(value.toArray());
        sized.setSize(data.remaining(), ByteOrder.BIG_ENDIAN);
        data.put(sized.toArray());
    }

    @Override
    public int getMinimumByteSize(ByteCollection value) {
        return value.getSize();
    }
}
