// Stand-in for the vehicle-domain (DSP) DID subfield: a bit range of a DID with its data type, conversion and data.
package com.melbevan.dsp.domain.vehicle.module.did;

import com.melbevan.dsp.domain.vehicle.data.module.did.DataType;
import com.melbevan.dsp.domain.vehicle.data.module.did.DidParameter;
import com.melbevan.etis.runtime.mdx.Did;
import com.melbevan.etis.runtime.utils.io.BitIndex;
import com.melbevan.etis.runtime.utils.io.BitUtils;
import com.melbevan.etis.runtime.utils.io.ByteCollection;
import com.melbevan.etis.runtime.utils.io.DataLength;
import com.melbevan.etis.runtime.utils.io.LengthUnit;

import java.nio.ByteOrder;
import java.util.Locale;

/**
 * The bits LSB..MSB of a DID (bit 0 = least significant bit of the DID's last byte), how they are read, and the
 * DID bytes last given with {@link #setDidData(byte[])}.
 */
public class Subfield {

    private final Did did;
    private final String shortName;
    private final int lsb;
    private final int msb;
    private final DataType dataType;
    private final DidParameter converter;
    private byte[] didData = new byte[0];

    /**
     * @param did the DID (its number and size in bytes)
     * @param shortName the subfield's name, the MDL signal id (e.g. "VSS")
     * @param converter a NumericDidParameter for UNSIGNED/SIGNED/FLOAT, an EnumeratedDidParameter for ENUMERATED,
     *            an AsciiDidParameter for ASCII; may be null for unscaled numbers and bytes
     */
    public Subfield(Did did, String shortName, int lsb, int msb, DataType dataType, DidParameter converter) {
        this.did = did;
        this.shortName = shortName;
        this.lsb = lsb;
        this.msb = msb;
        this.dataType = dataType;
        this.converter = converter;
    }

    public Did getDid() {
        return did;
    }

    public String getShortName() {
        return shortName;
    }

    public int getLsb() {
        return lsb;
    }

    public int getMsb() {
        return msb;
    }

    public DataType getDataType() {
        return dataType;
    }

    public DidParameter getConverter() {
        return converter;
    }

    /** The whole DID's bytes, big-endian. */
    public void setDidData(byte[] data) {
        didData = data.clone();
    }

    /** This subfield's bits out of the DID data, right-aligned in as many bytes as they need. */
    public byte[] getData() {
        ByteCollection data = new ByteCollection(didData);
        if (data.getBitLength() <= msb) {
            data.setSize(BitUtils.getByteLength(msb + 1), ByteOrder.BIG_ENDIAN);
        }
        return data.extract(new BitIndex(data.getDataLength(), msb), new DataLength(msb - lsb + 1, LengthUnit.BIT))
                .toArray();
    }

    /** "DID:MSB-LSB" in upper-case hex, e.g. "F40D:F-0". */
    public String getIdAsString() {
        return (Integer.toHexString(did.getNumber()) + ":" + Integer.toHexString(msb) + "-"
                + Integer.toHexString(lsb)).toUpperCase(Locale.ENGLISH);
    }

    @Override
    public String toString() {
        return shortName + "(" + getIdAsString() + ", " + dataType + ")";
    }
}
