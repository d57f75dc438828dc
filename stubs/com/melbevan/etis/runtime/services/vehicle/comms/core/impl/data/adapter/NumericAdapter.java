// Stand-in for the ETIS runtime's adapter between number types (e.g. Long to Integer or Double).
package com.melbevan.etis.runtime.services.vehicle.comms.core.impl.data.adapter;

import com.melbevan.etis.runtime.services.common.exceptions.DataDecodingException;
import com.melbevan.etis.runtime.services.common.exceptions.DataEncodingException;

import java.math.BigDecimal;
import java.math.BigInteger;

/** Converts numbers of one type into another number type. */
public class NumericAdapter implements TypeAdapterCodec.Adapter<Number, Number> {

    private final Class<?> from;
    private final Class<?> to;

    public NumericAdapter(Class<?> from, Class<?> to) {
        this.from = from;
        this.to = to;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Class<Number> getTargetClass() {
        return (Class<Number>) to;
    }

    @Override
    public Number adapt(Number value) throws DataDecodingException {
        Number converted = convert(value, to);
        if (converted == null) {
            throw new DataDecodingException("Cannot adapt " + value + " to " + to.getName());
        }
        return converted;
    }

    @Override
    public Number unadapt(Number value) throws DataEncodingException {
        Number converted = convert(value, from);
        if (converted == null) {
            throw new DataEncodingException("Cannot adapt " + value + " to " + from.getName());
        }
        return converted;
    }

    private static Number convert(Number value, Class<?> type) {
        if (type == Long.class) {
            return value.longValue();
        } else if (type == Integer.class) {
            return value.intValue();
        } else if (type == Short.class) {
            return value.shortValue();
        } else if (type == Byte.class) {
            return value.byteValue();
        } else if (type == Double.class) {
            return value.doubleValue();
        } else if (type == Float.class) {
            return value.floatValue();
        } else if (type == BigInteger.class) {
            return value instanceof BigDecimal ? ((BigDecimal) value).toBigInteger()
                    : value instanceof BigInteger ? value : BigInteger.valueOf(value.longValue());
        } else if (type == BigDecimal.class) {
            return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
        } else if (type == Number.class) {
            return value;
        }
        return null;
    }
}
