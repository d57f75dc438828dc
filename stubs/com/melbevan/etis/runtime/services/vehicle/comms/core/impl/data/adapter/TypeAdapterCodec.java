// Stand-in for the ETIS runtime's codec that adapts the values of another codec to a different Java type.
package com.melbevan.etis.runtime.services.vehicle.comms.core.impl.data.adapter;

import com.melbevan.etis.runtime.services.common.exceptions.DataDecodingException;
import com.melbevan.etis.runtime.services.common.exceptions.DataEncodingException;
import com.melbevan.etis.runtime.utils.io.ByteCollection;
import com.melbevan.etis.runtime.utils.io.codec.AbstractCodec;
import com.melbevan.etis.runtime.utils.io.codec.Codec;

import java.nio.ByteBuffer;

/** Decodes with the inner codec, then adapts the value; encodes the other way round. */
public class TypeAdapterCodec<T> extends AbstractCodec<T> {

    /** Converts a value of the inner codec's type to the target type and back. */
    public interface Adapter<S, T> {

        Class<T> getTargetClass();

        T adapt(S value) throws DataDecodingException;

        S unadapt(T value) throws DataEncodingException;
    }

    private final Adapter<Object, T> adapter;
    private final Codec<Object> codec;

    @SuppressWarnings("unchecked")
    public TypeAdapterCodec(Adapter<?, T> adapter, Codec<?> codec) {
        this.adapter = (Adapter<Object, T>) adapter;
        this.codec = (Codec<Object>) codec;
    }

    @Override
    public Class<T> getTargetClass() {
        return adapter.getTargetClass();
    }

    @Override
    public T decode(ByteBuffer data) throws DataDecodingException {
        return adapter.adapt(codec.decode(ByteCollection.createFrom(data)));
    }

    @Override
    public void encode(T value, ByteBuffer data) throws DataEncodingException {
        data.put(codec.encode(adapter.unadapt(value), data.remaining()).toArray());
    }

    @Override
    public int getMinimumByteSize(T value) throws DataEncodingException {
        return codec.getMinimumByteSize(adapter.unadapt(value));
    }
}
