/*
 * Chooses a codec that decodes a subfield's raw bytes into a requested Java type. The two-argument
 * getCodecFor picks a base codec from the subfield's data type and adds linear scaling for numeric
 * parameters. The three-argument form returns that codec as is, or wraps it in a string,
 * byte-array, quantity or numeric adapter to reach the target type. Any combination it cannot
 * build ends in a DiagnosticServerException rather than a null result.
 */
package com.melbevan.fdt.application.core.Signal;

import com.melbevan.dsp.domain.vehicle.data.module.did.AsciiDidParameter;
import com.melbevan.dsp.domain.vehicle.data.module.did.DataType;
import com.melbevan.dsp.domain.vehicle.data.module.did.DidParameter;
import com.melbevan.dsp.domain.vehicle.data.module.did.NumericDidParameter;
import com.melbevan.dsp.domain.vehicle.module.did.Subfield;
import com.melbevan.etis.runtime.mdx.Units;
import com.melbevan.etis.runtime.services.common.exceptions.DiagnosticServerException;
import com.melbevan.etis.runtime.services.vehicle.comms.core.impl.data.LinearScalingCodec;
import com.melbevan.etis.runtime.services.vehicle.comms.core.impl.data.NullCodec;
import com.melbevan.etis.runtime.services.vehicle.comms.core.impl.data.QuantityCodec;
import com.melbevan.etis.runtime.services.vehicle.comms.core.impl.data.adapter.BytesAdapter;
import com.melbevan.etis.runtime.services.vehicle.comms.core.impl.data.adapter.NumericAdapter;
import com.melbevan.etis.runtime.services.vehicle.comms.core.impl.data.adapter.StringAdapter;
import com.melbevan.etis.runtime.services.vehicle.comms.core.impl.data.adapter.TypeAdapterCodec;
import com.melbevan.etis.runtime.utils.io.ByteCollection;
import com.melbevan.etis.runtime.utils.io.codec.BinaryCodedDecimalCodec;
import com.melbevan.etis.runtime.utils.io.codec.Codec;
import com.melbevan.etis.runtime.utils.io.codec.FloatCodec;
import com.melbevan.etis.runtime.utils.io.codec.NumericCodec;
import com.melbevan.etis.runtime.utils.io.codec.SignedIntegerCodec;
import com.melbevan.etis.runtime.utils.io.codec.StringCodec;
import com.melbevan.etis.runtime.utils.io.codec.UnsignedIntegerCodec;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.measure.Quantity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VehicleDomainCodecFactory {
    private static final Logger LOG = LoggerFactory.getLogger(VehicleDomainCodecFactory.class);


    /**
     * The base codec is used unchanged when its target class already equals the requested type.
     * Otherwise, String targets always get a StringAdapter, and other targets are adapted only
     * when isValidConversion accepts the subfield's data type.
     */
    @SuppressWarnings("unchecked")
    public static <T> Codec<T> getCodecFor(Class<T> targetType, Units targetUnit, Subfield subfield) throws DiagnosticServerException {
        Codec<?> codec = getCodecFor(targetType,subfield);
        Codec<T> typedCodec = null;
        if (codec != null && codec.getTargetClass() == targetType)
        {
            // target class match with codec, return codec base on codec caller passed in
            LOG.debug(" Target class match with codec, returning base code");
            typedCodec = (Codec<T>) codec;
        }
        else if (targetType == String.class)
        {
            typedCodec = (Codec<T>) new TypeAdapterCodec<>(new StringAdapter(codec.getTargetClass()), codec);
        }
        else if (
                 VehicleDomainDataTypeConverter.isValidConversion(subfield.getDataType(), targetType)
                )
        {
            if (subfield.getDataType() == DataType.BYTES && targetType == byte[].class)
                typedCodec = (Codec<T>) new TypeAdapterCodec<byte[]>(new BytesAdapter(), codec);
            else if (Quantity.class.isAssignableFrom(targetType))
            {
                // QuantityCodec needs a LinearScalingCodec, so an unscaled codec is wrapped with
                // numerator 1.0, denominator 1.0 and offset 0.0. The cast assumes the base codec
                // is a NumericCodec.
                LinearScalingCodec<?> scalingCodec = codec instanceof LinearScalingCodec ? (LinearScalingCodec<?>) codec
                        : new LinearScalingCodec<>(1.0, 1.0, 0.0, (NumericCodec<? extends Number>) codec); // unscaled
                typedCodec = (Codec<T>) new QuantityCodec<>(scalingCodec, targetUnit);
            }
            else if (Number.class.isAssignableFrom(codec.getTargetClass()))
            {
                // Any other numeric target is reached by converting from the codec's number class
                // to the requested class.
                NumericAdapter adapter = new NumericAdapter(codec.getTargetClass(), targetType);
                typedCodec = (Codec<T>) new TypeAdapterCodec<>(adapter, (Codec<Number>) codec);
            }
        }

        // Also reached when isValidConversion passes but none of the three inner branches applies.
        if (typedCodec == null) {
            throw new DiagnosticServerException("Cannot create codec for "+subfield.getDataType()+" and type "+targetType);
        }

        return typedCodec;
    }


    /**
     * Byte-collection and byte[] targets always get a NullCodec, whatever the data type. BYTES,
     * BCD and ASCII return a finished codec from the first switch. The numeric types pick an
     * integer or float codec, which the second switch then wraps.
     */
    public static Codec<?> getCodecFor(Class<?> targetType, Subfield subfield) throws DiagnosticServerException {
        DidParameter converter = subfield.getConverter();
        NumericCodec<? extends Number> rawCodec = null;

        if (targetType == ByteCollection.class || targetType == byte[].class)
            return new NullCodec();

        switch (subfield.getDataType()) {
          case UNSIGNED:

            rawCodec = UnsignedIntegerCodec.SINGLETON;
            break;
          case SIGNED:
            rawCodec = SignedIntegerCodec.SINGLETON;
            break;
          case FLOAT:
            rawCodec = new FloatCodec();
            break;
          case BYTES:
            return handleBytesCase(targetType);
          case BCD:
            return new BinaryCodedDecimalCodec();
          case ENUMERATED:
            rawCodec = UnsignedIntegerCodec.SINGLETON;
            break;
          case DTC:
            rawCodec = UnsignedIntegerCodec.SINGLETON;
            break;
          case ASCII:
            // Assumes ASCII subfields carry an AsciiDidParameter, whose fill value and
            // right-justification settings pass into the StringCodec.
            AsciiDidParameter asciiConverter = (AsciiDidParameter) converter;
            return new StringCodec(asciiConverter.getFillValue(), asciiConverter.getRightJustifiedValue());
        }

        // Data types not listed in the switch above leave rawCodec null and end here.
        if (rawCodec == null)
        {
            LOG.info(" codec is null for {}", subfield.getShortName());
            throw new DiagnosticServerException("No raw codec for");
        }

        switch (subfield.getDataType())
        {
          // Enumerated and DTC values are decoded as unsigned integers and adapted to the target
          // number class; the cast assumes targetType is a Number class.
          case ENUMERATED:
          case DTC:
            return new TypeAdapterCodec<>(new NumericAdapter(rawCodec.getTargetClass(), (Class<Number>) targetType), rawCodec);
          case FLOAT:
          case SIGNED:
          case UNSIGNED:
            return handleUnsignedType(converter, rawCodec);
          default:
            return rawCodec;
        }
    }

    /**
     * Adds scaling only when the parameter changes the value. Numerator 1, denominator 10 and
     * offset -40 give a LinearScalingCodec, while 5, 5 and 0 return the codec unchanged. A null
     * converter also returns it unchanged. A non-null converter must be a NumericDidParameter, or
     * the cast throws ClassCastException.
     */
    @SuppressFBWarnings("BC_UNCONFIRMED_CAST")
    public static NumericCodec<? extends Number> handleUnsignedType(DidParameter converter, NumericCodec<? extends Number> numericCodec)
    {
        NumericCodec<? extends Number> codec;
        if (converter != null)
        {
            NumericDidParameter numericConverter = (NumericDidParameter)converter;

            Double numerator = (double)numericConverter.getNumerator();
            Double denominator = (double) numericConverter.getDenominator();

            Double offset = (double) numericConverter.getOffset();
            if (!numerator.equals(denominator) || !offset.equals(0.0))
                codec = (new LinearScalingCodec<>(numerator, denominator, offset, numericCodec));
            else
                codec = numericCodec;
        } else
            codec = numericCodec;

        return codec;
    }

    //Fixed length done as an number, otherwise NullCodec for ByteCollections
    public static Codec<?> handleBytesCase(Class<?> targetType)
    {
        // Number targets read the bytes as one unsigned integer; every other target gets a
        // NullCodec.
        if (Number.class.isAssignableFrom(targetType))
            return UnsignedIntegerCodec.SINGLETON;
        else
            return new NullCodec();
    }

}
