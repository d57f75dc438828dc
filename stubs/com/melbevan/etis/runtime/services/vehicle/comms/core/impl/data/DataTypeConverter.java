// Stand-in for the ETIS runtime's converter of an MDX subfield: its bits out of the DID bytes, as a Java value.
package com.melbevan.etis.runtime.services.vehicle.comms.core.impl.data;

import com.melbevan.etis.runtime.mdx.SubField;
import com.melbevan.etis.runtime.mdx.Units;
import com.melbevan.etis.runtime.services.common.exceptions.DataDecodingException;
import com.melbevan.etis.runtime.services.common.exceptions.DiagnosticServerException;
import com.melbevan.etis.runtime.services.vehicle.comms.core.impl.data.adapter.NumericAdapter;
import com.melbevan.etis.runtime.utils.io.BitIndex;
import com.melbevan.etis.runtime.utils.io.ByteCollection;
import com.melbevan.etis.runtime.utils.io.DataLength;
import com.melbevan.etis.runtime.utils.io.LengthUnit;
import com.melbevan.etis.runtime.utils.io.codec.UnsignedIntegerCodec;

/**
 * Decodes the subfield's bits (least..most significant bit, bit 0 = LSB of the DID's last byte) out of whole DID
 * bytes: as an unsigned number converted to the target number type, or as the extracted bytes.
 */
public class DataTypeConverter<T> {

    private final SubField subField;
    private final Class<T> targetClass;

    /**
     * @param units the units of the value (not used for the supported target types)
     * @throws DiagnosticServerException when the target type is not a number, String, ByteCollection or byte[]
     */
    public DataTypeConverter(SubField subField, Class<T> targetClass, Units units) throws DiagnosticServerException {
        if (!(Number.class.isAssignableFrom(targetClass) || targetClass == String.class
                || targetClass == ByteCollection.class || targetClass == byte[].class)) {
            throw new DiagnosticServerException("No conversion of subfield " + subField + " to " + targetClass);
        }
        this.subField = subField;
        this.targetClass = targetClass;
    }

    public T decode(ByteCollection data) throws DataDecodingException {
        int lsb = (int) subField.getLeastSigBit();
        int msb = (int) subField.getMostSigBit();
        ByteCollection bits;
        try {
            bits = data.extract(new BitIndex(data.getDataLength(), msb), new DataLength(msb - lsb + 1, LengthUnit.BIT));
        } catch (IndexOutOfBoundsException e) {
            throw new DataDecodingException("Subfield " + subField + " is outside the data " + data, e);
        }
        Object value;
        if (targetClass == ByteCollection.class) {
            value = bits;
        } else if (targetClass == byte[].class) {
            value = bits.toArray();
        } else {
            Long raw = UnsignedIntegerCodec.SINGLETON.decode(bits);
            value = targetClass == String.class ? raw.toString()
                    : new NumericAdapter(Long.class, targetClass).adapt(raw);
        }
        return targetClass.cast(value);
    }
}
