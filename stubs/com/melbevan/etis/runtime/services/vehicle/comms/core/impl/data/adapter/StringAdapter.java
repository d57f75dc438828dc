// Stand-in for the ETIS runtime's adapter that shows a decoded value as text.
package com.melbevan.etis.runtime.services.vehicle.comms.core.impl.data.adapter;

import com.melbevan.etis.runtime.services.common.exceptions.DataEncodingException;
import com.melbevan.etis.runtime.utils.io.ByteCollection;

import java.math.BigDecimal;
import java.math.BigInteger;

/** A value as its text (a ByteCollection as "[0C,80]"); text parsed back into the source type. */
public class StringAdapter implements TypeAdapterCodec.Adapter<Object, String> {

    private final Class<?> from;

    public StringAdapter(Class<?> from) {
        this.from = from;
    }

    @Override
    public Class<String> getTargetClass() {
        return String.class;
    }

    @Override
    public String adapt(Object value) {
        return String.valueOf(value);
    }

    @Override
    public Object unadapt(String text) throws DataEncodingException {
        try {
            if (from == String.class) {
                return text;
            } else if (from == ByteCollection.class) {
                return ByteCollection.parse(text);
            } else if (from == Long.class) {
                return Long.valueOf(text.trim());
            } else if (from == Integer.class) {
                return Integer.valueOf(text.trim());
            } else if (from == Double.class) {
                return Double.valueOf(text.trim());
            } else if (from == Float.class) {
                return Float.valueOf(text.trim());
            } else if (from == BigInteger.class) {
                return new BigInteger(text.trim());
            } else if (from == BigDecimal.class) {
                return new BigDecimal(text.trim());
            }
        } catch (NumberFormatException e) {
            throw new DataEncodingException("\"" + text + "\" is not a " + from.getSimpleName(), e);
        }
        throw new DataEncodingException("Cannot turn text into " + from.getName());
    }
}
