// Stand-in for the comms core's value of a DID in a response: its encoded bytes, and the bytes of its subfields.
package com.melbevan.etis.runtime.services.vehicle.comms.core.data;

import com.melbevan.etis.runtime.mdx.Did;
import com.melbevan.etis.runtime.mdx.SubField;
import com.melbevan.etis.runtime.services.common.exceptions.DataDecodingException;
import com.melbevan.etis.runtime.utils.io.ByteCollection;

import java.math.BigInteger;

public class DidValue {

    private final Did did;
    private final ByteCollection encodedValue;

    public DidValue(Did did, ByteCollection encodedValue) {
        this.did = did;
        this.encodedValue = encodedValue;
    }

    /** The DID's bytes as the module sent them (big-endian). */
    public ByteCollection getEncodedValue() {
        return encodedValue;
    }

    /** The DID that holds the subfields. */
    public Object getSubFieldContainerObject() {
        return did;
    }

    /**
     * The value of one subfield: its bits (least..most significant, bit 0 = LSB of the last byte) right-aligned in
     * as many bytes as they need.
     */
    public DidValue getSubFieldValue(SubField subField) throws DataDecodingException {
        int lsb = (int) subField.getLeastSigBit();
        int msb = (int) subField.getMostSigBit();
        byte[] bytes = encodedValue.toArray();
        if (lsb < 0 || msb < lsb || msb >= bytes.length * 8) {
            throw new DataDecodingException("Subfield " + subField + " lies outside the " + bytes.length
                    + " bytes of DID " + did);
        }
        int width = msb - lsb + 1;
        BigInteger bits = new BigInteger(1, bytes).shiftRight(lsb)
                .and(BigInteger.ONE.shiftLeft(width).subtract(BigInteger.ONE));
        byte[] magnitude = bits.toByteArray();
        byte[] value = new byte[(width + 7) / 8];
        int copied = Math.min(magnitude.length, value.length);
        System.arraycopy(magnitude, magnitude.length - copied, value, value.length - copied, copied);
        return new DidValue(did, new ByteCollection(value));
    }

    @Override
    public String toString() {
        return did + "=" + encodedValue;
    }
}
