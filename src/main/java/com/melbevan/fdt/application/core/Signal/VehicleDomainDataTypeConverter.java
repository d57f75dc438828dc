package com.melbevan.fdt.application.core.Signal;

import com.melbevan.dsp.domain.vehicle.data.module.did.DataType;
import com.melbevan.dsp.domain.vehicle.module.did.Subfield;
import com.melbevan.etis.runtime.mdx.Dtc;
import com.melbevan.etis.runtime.mdx.EnumMember;
import com.melbevan.etis.runtime.mdx.Units;
import com.melbevan.etis.runtime.services.common.exceptions.DataDecodingException;
import com.melbevan.etis.runtime.services.common.exceptions.DataEncodingException;
import com.melbevan.etis.runtime.services.common.exceptions.DiagnosticServerException;
import com.melbevan.etis.runtime.utils.io.BitIndex;
import com.melbevan.etis.runtime.utils.io.BitUtils;
import com.melbevan.etis.runtime.utils.io.ByteCollection;
import com.melbevan.etis.runtime.utils.io.DataLength;
import com.melbevan.etis.runtime.utils.io.LengthUnit;
import com.melbevan.etis.runtime.utils.io.codec.AbstractCodec;
import com.melbevan.etis.runtime.utils.io.codec.Codec;
import com.melbevan.etis.runtime.utils.io.codec.StringCodec;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.measure.Quantity;

/**
 * A VehicleDomainDataTypeConverter is a {@link Codec} in charge to convert a {@link ByteCollection} into/from a high level data
 * corresponding to the data type defined in {@link DataType}.
 * 
 */

public class VehicleDomainDataTypeConverter<T> extends AbstractCodec<T> {

    /** Represents "don't care" value for a number of bits */
    public static final int DONT_CARE_LENGTH = -1;

    /**
     * Filled once in the static block below and only read afterwards. A DataType with no entry
     * makes lookup.get return null, so isValidConversion throws NullPointerException for it.
     */
    private static Map<DataType, DataTypeInfo> lookup = new HashMap<DataType, DataTypeInfo>();

    private Subfield subField;

    private Class<T> targetClass;

    private Codec<T> targetCodec;

    private static class DataTypeInfo
    {
        private Set<Class<?>> supportedTypes;
        /**
         * Matching is by exact Class, not by subtype: listing Number does not admit a Number
         * subclass that is not itself listed.
         */
        public DataTypeInfo(final Class<?> ... clazz){
            // A set drops the repeats in the lists below, such as Quantity and ByteCollection
            // appearing twice.
            supportedTypes = new HashSet<Class<?>>(Arrays.asList(clazz));
        }
    }


    /**
     * Mapping between {@link DataType} and its compatible {@link Class}
     */
    static
    {

        // Each entry lists the exact classes a caller may ask for with that data type. Order
        // inside an entry has no effect because it ends up in a set.
        lookup.put(DataType.DTC,
                new DataTypeInfo(
                        Dtc.class,
                        Number.class,
                        Long.class,
                        Integer.class,
                        Short.class,
                        Byte.class,
                        ByteCollection.class,
                        byte[].class,
                        String.class));

        lookup.put(DataType.UNSIGNED,
                new DataTypeInfo(
                        Quantity.class,
                        Long.class,
                        Number.class,
                        Integer.class,
                        Short.class,
                        Byte.class,
                        BigDecimal.class,
                        BigInteger.class,
                        Double.class,
                        Float.class,
                        ByteCollection.class,
                        byte[].class,
                        String.class,
                        Quantity.class));

        lookup.put(DataType.SIGNED,
                new DataTypeInfo(
                        Quantity.class,
                        Long.class,
                        Number.class,
                        Integer.class,
                        Short.class,
                        Byte.class,
                        BigDecimal.class,
                        BigInteger.class,
                        Double.class,
                        Float.class,
                        ByteCollection.class,
                        byte[].class,
                        String.class,
                        Quantity.class));

        lookup.put(DataType.FLOAT,
                new DataTypeInfo(
                        Quantity.class,
                        Float.class,
                        Number.class,
                        Long.class,
                        Integer.class,
                        Short.class,
                        Byte.class,
                        BigDecimal.class,
                        BigInteger.class,
                        Double.class,
                        ByteCollection.class,
                        byte[].class,
                        String.class,
                        Quantity.class));
        lookup.put(DataType.ENUMERATED,
                new DataTypeInfo(
                        EnumMember.class,
                        Number.class,
                        Long.class,
                        Integer.class,
                        Short.class,
                        Byte.class,
                        ByteCollection.class,
                        byte[].class,
                        String.class));

        lookup.put(DataType.ASCII,
                new DataTypeInfo(
                        String.class
                        , ByteCollection.class
                        , byte[].class));

        lookup.put(DataType.BCD,
                new DataTypeInfo(
                        Long.class
                        , Number.class
                        , Integer.class
                        , Short.class
                        , Byte.class
                        , BigDecimal.class
                        , BigInteger.class
                        , Double.class
                        , Float.class
                        , ByteCollection.class
                        , byte[].class
                        , String.class));


        lookup.put(DataType.BYTES,
                new DataTypeInfo(
                        ByteCollection.class
                        , byte[].class
                        , Long.class
                        , Number.class
                        , Integer.class
                        , Short.class
                        , Byte.class
                        , ByteCollection.class
                        , byte[].class
                        , String.class));
    }

    private VehicleDomainDataTypeConverter() {
    }


    /**
     * Builds a VehicleDomainDataTypeConverter based on a subField and the targeted java class.
     * 
     * @param subField
     *            the subField on which this converter apply
     * @param outputType
     *            the target java class supported by this converter
     * 
     * @throws DiagnosticServerException
     *             if it's not possible to convert the given subField to the target class
     */
    @SuppressWarnings("unchecked")
	public VehicleDomainDataTypeConverter(final Subfield subField, final Class<T> outputType, Units units) throws DiagnosticServerException {
        super();
        this.subField = subField;
        this.targetClass = outputType;

        // The codec factory is only consulted for a listed pair. Otherwise targetCodec stays null
        // and the check below throws.
        if (isValidConversion(this.subField.getDataType(), this.targetClass)) {
            targetCodec = VehicleDomainCodecFactory.getCodecFor(outputType, units, this.subField);
        }

        // Also rejects a valid pair for which the factory returns null, so a constructed converter
        // always has a codec.
        if (targetCodec == null) {
            throw new DiagnosticServerException("No conversion possible for subfield="+subField+" to " +outputType);
        }
    }

    public static boolean isValidConversion(final DataType dataType, final Class<?> outputType) {
        // Uses Set.contains on Class objects, so outputType must be exactly one of the listed
        // classes.
        return lookup.get(dataType).supportedTypes.contains(outputType);
    }

    /** {@inheritDoc} */
    @Override
    public Class<T> getTargetClass() {
        return targetClass;
    }

    public Codec<T> getTargetCodec() {
        return targetCodec;
    }

    public void setTargetCodec(final Codec<T> codec) throws DiagnosticServerException
    {
        // Keeps the rule that targetCodec is never null once the object exists.
        if (codec == null) {
            throw new DiagnosticServerException("codec is null");
        }
        this.targetCodec = codec;
    }

    /** {@inheritDoc} */
    @Override
    public int getMinimumByteSize(final T value) throws DataEncodingException {
        return targetCodec.getMinimumByteSize(value);
    }


    /**
     * Converts a {@link ByteBuffer} into a target {@link Object} depending on the data type
     * associated with.
     * 
     * @return the decoded {@link Object}
     * 
     * @throws DataDecodingException
     *             if the subfield has no fixed length
     */
    public T decode(final ByteBuffer data) throws DataDecodingException {
        // A bit size of zero or less means variable length; decode then fails at the length check
        // below.
        final int totalBitLength = (int) SubFieldUtils.getBitSize(subField);
        final ByteCollection byteCollection = ByteCollection.createFrom(data);

        // Grows short input to the subfield's byte length so the lsb and msb indexes fall inside
        // the collection. Input already long enough is left as it is.
        if (totalBitLength > 0 && byteCollection.getBitLength() < totalBitLength) {
            byteCollection.setSize(BitUtils.getByteLength(totalBitLength), ByteOrder.BIG_ENDIAN);
        }

        final BitIndex startIndex = new BitIndex(byteCollection.getDataLength(), subField.getLsb());
        final BitIndex endIndex = new BitIndex(byteCollection.getDataLength(), subField.getMsb());
        // Length spans from lsb to msb. A zero or negative result is treated as variable length.
        final DataLength length = endIndex.getDifferenceAsLength(startIndex);


        if (length.getLength() > 0) {
            final ByteCollection extractedSubField = byteCollection.extract(
                    endIndex
                    , length);
            return decodeSubField(extractedSubField);
        } else {
            throw new DataDecodingException("Unable to handle variable length subfield : " + subField.getShortName());
        }
    }

    public void encode(final T value, final ByteBuffer data) throws DataEncodingException {
        final int totalLengthInBit = (int) SubFieldUtils.getBitSize(subField);

        if ( 0 < totalLengthInBit) {
            // Passes data.remaining() as maxBytes, so a StringCodec gets a non-negative size here
            // and no size negotiation happens.
            final ByteCollection encodedSubField = encodeSubField(value, data.remaining());
            // Sized to the larger of the subfield's byte length and the space left in data, so the
            // subfield always fits.
            final ByteCollection encodedSignal = new ByteCollection(
                    Math.max(BitUtils.getByteLength(totalLengthInBit), data.remaining()));
            encodedSignal.overwrite(
                    new BitIndex(
                            encodedSignal.getDataLength(),
                            subField.getMsb()
                            ),
                            new DataLength(totalLengthInBit, LengthUnit.BIT)
                            , encodedSubField
                            );

            final byte[] encodedSignalAsBytes = encodedSignal.toArray();
            // Copies only the trailing data.remaining() bytes and advances the buffer to its
            // limit. With a 24-bit subfield and 2 bytes remaining, the 3-byte signal is copied
            // from offset 1, dropping byte 0. With 4 remaining, all 4 bytes are copied from offset
            // 0.
            data.put(encodedSignalAsBytes, encodedSignal.getSize() - data.remaining(), data.remaining());

        } else {
            throw new DataEncodingException("Unable to handle variable length subfield : " + subField.getShortName());
        }
    }


    /**
     * maxBytes is only used for a StringCodec. ByteCollection values are encoded at their own
     * size, and all other values at the subfield's byte length.
     */
    public ByteCollection encodeSubField(final T value, final int maxBytes) throws DataEncodingException {
        final int totalLengthInBit = (int) SubFieldUtils.getBitSize(subField);
        ByteCollection encodedSubField;

        if ( 0 < totalLengthInBit) {
            int numBytesNeeded = maxBytes;
            if (targetCodec instanceof StringCodec) {
                // We need to negotiate the byte size of the string.

                // If nothing specified, default to the number of bits required
                if (maxBytes < 0) {
                    // For a negative maxBytes, a string gets the larger of its own minimum size
                    // and the subfield's byte length.
                    numBytesNeeded = Math.max(getMinimumByteSize(value),
                            BitUtils.getByteLength((int) SubFieldUtils.getBitSize(subField)));
                }

                encodedSubField = targetCodec.encode(value, numBytesNeeded);
            } else if (value instanceof ByteCollection) {
                // No size is passed, so the collection's own length goes through unchanged.
                encodedSubField = targetCodec.encode(value);
            } else {
                // Encode using known bit size
                numBytesNeeded = BitUtils.getByteLength((int) SubFieldUtils.getBitSize(subField));
                encodedSubField = targetCodec.encode(value, numBytesNeeded);
            }
        } else {
            throw new DataEncodingException("Unable to handle variable length subfield : " + subField.getShortName());
        }

        return encodedSubField;
    }

    /**
     * Translates the provided {@link ByteCollection} into the target data type.
     *
     * @param data
     *            the data to convert into the target data type.
     *
     * @return the converted object corresponding to the target java class.
     *
     * @throws DataDecodingException
     *             if the extraction cannot be performed as expected.
     */
    public T decodeSubField(final ByteCollection data) throws DataDecodingException {
        return targetCodec.decode(data);
    }

    /**
     * Static method to decode a {@link Subfield} with its related {@link Codec} and targeted class defined
     * dynamically as parameter.
     * 
     * @param aSubField
     *            the subfield to convert to target
     * @param aData
     *            the data collection to convert
     * @param aTargetClass
     *            the target class and conversion type to use with the data
     * @param aUnits
     *            the units system of reference to use to encode the conversion
     * @return the object of the target decoded
     * @throws DiagnosticServerException
     *             if impossible to convert to target data type
     * @throws DataDecodingException
     *             if impossible to decode the {@link ByteCollection} data provided
     */
    public static <T> T decode(final Subfield aSubField, final ByteCollection aData, final Class<T> aTargetClass, Units aUnits)
            throws com.melbevan.etis.runtime.services.common.exceptions.DiagnosticServerException,
            com.melbevan.etis.runtime.services.common.exceptions.DataDecodingException {
        // A new converter, and so a new codec lookup, is built on every call.
        VehicleDomainDataTypeConverter<T> converter = new VehicleDomainDataTypeConverter<T>(aSubField, aTargetClass, aUnits);
        return converter.decode(aData);
    }
    
/**
 * Static method to encode a value into a {@link Subfield} with its related {@link Codec}, chosen
 * dynamically from the class of the value.
 * 
 * @param aSubField
 *            the subfield to encode
 * @param aValue
 *            the data object
 * @param maxBytes
 *            negative to size the result from the value and the subfield bit size
 * @param aUnits
 *            the units system of reference to use to encode the conversion
 * @return the encoded data
 * @throws DiagnosticServerException
 *             if impossible to convert from the value's data type
 * @throws DataEncodingException
 *             if impossible to encode the value provided
 */
public static <T> ByteCollection encode(final Subfield aSubField, final T aValue, int maxBytes, Units aUnits)
        throws com.melbevan.etis.runtime.services.common.exceptions.DiagnosticServerException,
        com.melbevan.etis.runtime.services.common.exceptions.DataEncodingException {
    
    final int totalLengthInBit = (int) SubFieldUtils.getBitSize(aSubField);

    // Variable-length subfields are rejected before any converter is built.
    if ( 0 < totalLengthInBit) {
        
    // the value's own class, or else the supported type it is an instance of (e.g. Quantity for a quantity)
    Class<?> valueClass = aValue.getClass();
    for (Class<?> supported : lookup.get(aSubField.getDataType()).supportedTypes) {
        // Replaces the class only while it is still unsupported. The first supported type that
        // aValue is an instance of, in set iteration order, wins. After that, isValidConversion is
        // true and no later type replaces it.
        if (!isValidConversion(aSubField.getDataType(), valueClass) && supported.isInstance(aValue)) {
            valueClass = supported;
        }
    }
    // If no supported type matched, the constructor throws DiagnosticServerException for the
    // value's own class.
    VehicleDomainDataTypeConverter<T> converter = new VehicleDomainDataTypeConverter<T>(aSubField, (Class<T>)valueClass, aUnits);
        int numBytesNeeded = maxBytes;

        // If nothing specified, default to the number of bits required
        if (maxBytes < 0) {
            // With a negative maxBytes, the size is the larger of the value's minimum byte size
            // and the subfield's byte length.
            numBytesNeeded = Math.max(converter.getMinimumByteSize(aValue),
                    BitUtils.getByteLength((int) SubFieldUtils.getBitSize(aSubField)));
        }

        return converter.encode(aValue, numBytesNeeded);
    } else {
        throw new DataEncodingException("Unable to handle variable length subfield : " + aSubField.getShortName());
    }
}    
}
