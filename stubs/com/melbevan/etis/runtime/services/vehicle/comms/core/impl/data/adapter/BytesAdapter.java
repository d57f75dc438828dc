// Stand-in for the ETIS runtime's adapter between a byte collection and a byte array.
package com.melbevan.etis.runtime.services.vehicle.comms.core.impl.data.adapter;

import com.melbevan.etis.runtime.utils.io.ByteCollection;

/** A ByteCollection as a byte[] and back. */
public class BytesAdapter implements TypeAdapterCodec.Adapter<ByteCollection, byte[]> {

    @Override
    public Class<byte[]> getTargetClass() {
        return byte[].class;
    }

    @Override
    public byte[] adapt(ByteCollection value) {
        return value.toArray();
    }

    @Override
    public ByteCollection unadapt(byte[] value) {
        return ByteCollection.createCopy(value);
    }
}
