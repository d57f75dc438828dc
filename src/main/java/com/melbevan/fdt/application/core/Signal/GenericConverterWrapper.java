/*
 * Decodes data-acquisition events into values for one DID subfield, acting as both a comms
 * converter and a measurement converter. The constructor picks the role by checking whether the
 * generic signal's node address is a probe node, and stores the signal in the measurement or the
 * comms field. decode then takes one of two paths. Measurement samples become a double through a
 * cached unit converter. Comms samples have their raw bytes copied into the subfield and are
 * decoded as an enumerated integer or through a lazily built codec. When a units converter is set,
 * both paths finish in user units.
 */
package com.melbevan.fdt.application.core.Signal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melbevan.dsp.domain.vehicle.data.module.did.EnumeratedDidParameter;
import com.melbevan.dsp.domain.vehicle.module.did.Subfield;
import com.melbevan.etis.runtime.services.common.exceptions.DataDecodingException;
import com.melbevan.etis.runtime.services.common.exceptions.DiagnosticServerException;
import com.melbevan.etis.runtime.services.measurement.core.utils.TimeUnits;
import com.melbevan.etis.runtime.utils.io.ByteCollection;
import com.melbevan.etis.runtime.utils.io.codec.Codec;
import com.melbevan.fdt.application.core.utils.UnitsConverter;
import com.melbevan.fdt.comms.GenericSignal;
import com.melbevan.fdt.comms.measurement.MeasurementHelper;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.CommsConverter;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.CommsSignal;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.Converter;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.MeasurementSignal;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.SignalType;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.events.DaqEvent;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.events.EventType;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.events.VehicleCommsSample;
import com.melbevan.fdt.runtime.dataAcquisition.core.impl.data.channel.ChannelConfigurationImpl;
import com.melbevan.fdt.runtime.dataAcquisition.core.impl.data.event.MeasurementSampleImpl;
import com.melbevan.fdt.runtime.dataAcquisition.core.packet.PacketSignal;
import com.melbevan.otx.services.vehicle.model.MMSignal;
import com.melbevan.otx.services.vehicle.model.Signal;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.math.BigInteger;
import java.util.List;
import java.util.Locale;

import javax.measure.IncommensurableException;
import javax.measure.UnconvertibleException;
import javax.measure.Unit;
import javax.measure.UnitConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tec.units.ri.quantity.NumberQuantity;

/**
 * Generic Converter wrapper for both comms and measurement signal.
 *
 */

@JsonIgnoreProperties(ignoreUnknown = true, value = {"unitsConverter", "vcmmConverter"})
public class GenericConverterWrapper<T> implements CommsConverter, Converter {
    // The DID bytes are written here on each comms decode and read back by getValue, and its data
    // type picks the decoded class.
    private Subfield signalSubfield;
    // Set by the constructor for non-probe signals; getCommsSignal may later replace it with the
    // matching signal taken from a sample.
    private CommsSignal commsSignal;
    // Set only for probe-node signals whose naked signal is an MMSignal.
    private MeasurementSignal measurementSignal;
    private UnitsConverter unitsConverter;
    // Converter from a measurement signal's unit to the units converter's original unit, built on
    // first use by getVCMMConverter and reused for every later sample.
    private UnitConverter vcmmConverter;
    // Built lazily by getCodec; it stays null after a failed build, so the next call tries again.
    private VehicleDomainDataTypeConverter dataTypeConverter;
    private static final int VCMM_NODE_ADDR = Integer.parseInt("9999", 16);
    private static final Logger LOG = LoggerFactory.getLogger(GenericConverterWrapper.class);

    // Leaves every field null.
    private GenericConverterWrapper() {
    }

    /**
     * This signal wrapper uses a generic signal and converts it into either a
     * comms signal or a measurement signal depending on the node address that
     * was passed in. Based on the type, it is converted to a measurement
     * signal, using a default fpga period and the channel id. Otherwise, it is
     * converted to a comms signal which is saved to a private member.
     */
    public GenericConverterWrapper(Subfield subfield, UnitsConverter unitsConverter, GenericSignal genericSignal) {
        signalSubfield = subfield;
        this.unitsConverter = unitsConverter;
        // A probe-node signal whose naked signal is not an MMSignal is stored in neither field, so
        // getSignal then returns null.
        if (MeasurementHelper.isProbeNode(genericSignal.getNodeAddress())) {
            Signal naked = genericSignal.getNakedSignal();
            if (naked instanceof MMSignal) {
                // The channel configuration combines the measurement type, the default FPGA sample
                // period in picoseconds and the channel ID derived from the MMSignal.
                ChannelConfigurationImpl channelConfiguration = new ChannelConfigurationImpl(((MMSignal)naked).getMeasurementType(), NumberQuantity.of(MeasurementHelper.getDefaultFPGASamplePeriod(), TimeUnits.Time_ps), MeasurementHelper.getChannelID((MMSignal)naked));

                // The signal takes the naked signal's name as its ID before it is stored as the
                // measurement signal.
                genericSignal.setId(naked.getName());
                genericSignal.setChannelConfiguration(channelConfiguration);
                measurementSignal = genericSignal;
            }
        } else {
            commsSignal = genericSignal;
        }
    }

    // The comms signal takes precedence when set. Because getCommsSignal can swap that field for a
    // sample's matching signal, the result after a decode may differ from the signal passed to the
    // constructor.
    @Override
    public com.melbevan.fdt.runtime.dataAcquisition.core.data.Signal getSignal() {
        if (commsSignal != null) {
            return commsSignal;
        } else {
            return measurementSignal;
        }
    }

    // Only a MEASUREMENT_SAMPLE that is also a MeasurementSampleImpl takes the measurement path.
    // Every other event must be a COMMS_SAMPLE, or a DataDecodingException is thrown. The comms
    // path requires the subfield to be found among the sample's signals, writes the raw bytes into
    // the subfield, and then returns either the enumerated integer or the codec's result.
    @Override
    @SuppressFBWarnings("BC_UNCONFIRMED_CAST")
    public Object decode(DaqEvent daqEvent) throws DiagnosticServerException {
        if (daqEvent.getType() == EventType.MEASUREMENT_SAMPLE && daqEvent instanceof MeasurementSampleImpl) {
            if (unitsConverter != null) {
                return unitsConverter.convertValueMdxToUserUnits((Double) handleDecodeOfMeasurementSignal(daqEvent), true);
            } else {
                return handleDecodeOfMeasurementSignal(daqEvent);
            }
        } else {
            handleWhenNotCommsSample(daqEvent);
            // Reached only after the COMMS_SAMPLE check has passed.
            VehicleCommsSample commsSample = (VehicleCommsSample) daqEvent;
            // Besides throwing when nothing matches, this lookup may replace commsSignal with the
            // sample's matching signal, which the following lines read.
            handleCommsSignalNotFound(commsSample);
            SignalType signalType = commsSignal.getType();
            CommsSignal sourceSignal = commsSignal;
            if (signalType == SignalType.PACKET) { // the raw byte data of a packet signal comes from its source signal
                sourceSignal = ((PacketSignal) commsSignal).getSourceSignal();
            }
            ByteCollection rawData = commsSample.getRawValue(sourceSignal);
            // The bytes must be stored before the enumerated branch, because getValue reads them
            // back from the subfield rather than from rawData.
            signalSubfield.setDidData(rawData.toArray());
            if (signalSubfield.getConverter() instanceof EnumeratedDidParameter) {
                return getValue();
            }
            // getCodec returns null when building the converter failed, and that is reported here
            // as a decoding error naming the subfield.
            if (getCodec() == null) {
                throw new DataDecodingException("No data type converter for " + signalSubfield.getShortName());
            }

            if (unitsConverter != null) {
                return unitsConverter.convertValueMdxToUserUnits((Double) getCodec().decode(rawData), true);
            } else {
                return getCodec().decode(rawData);
            }
        }
    }

    // Reads the subfield's bytes as a big-endian integer and keeps its low 32 bits. For the single
    // byte 0xFF the signed reading is -1, so the unsigned reading 255 is returned instead. An
    // empty byte array makes BigInteger throw NumberFormatException.
    public Object getValue() {
        int value = new BigInteger(signalSubfield.getData()).intValue();
        if (value < 0) { // reinterpret negative values as unsigned
            value = new BigInteger(1, signalSubfield.getData()).intValue();
        }
        return value;
    }

    public void handleWhenNotCommsSample(DaqEvent daqEvent) throws DataDecodingException {
        if (daqEvent.getType() != EventType.COMMS_SAMPLE) {
            throw new DataDecodingException("Not a comms sample");
        }
    }

    // Delegates to getCommsSignal, which returns null when no comms signal was ever set or when
    // the sample holds no raw bytes for it.
    public void handleCommsSignalNotFound(VehicleCommsSample commsSample) throws DataDecodingException {
        if (getCommsSignal(commsSample) == null) {
            throw new DataDecodingException("Not able to find comms signal");
        }
    }

    // Reads the raw integer of the sample's first signal only and converts it with the VCMM
    // converter. When getVCMMConverter yields null (no units converter and nothing cached), it
    // throws instead of returning the raw value.
    public Object handleDecodeOfMeasurementSignal(DaqEvent daqEvent) throws DataDecodingException {
        MeasurementSampleImpl sample = (MeasurementSampleImpl) daqEvent;
        List signals = sample.getSignals();
        MeasurementSignal signal = (MeasurementSignal) signals.get(0); //Assuming first signal
        Integer sampleValue = sample.getRawValue(signal);
        if (getVCMMConverter(signal) != null) {
            return vcmmConverter.convert((double) sampleValue);
        }

        throw new DataDecodingException("(Unable to convert");
    }

    // Builds the VehicleDomainDataTypeConverter once. It uses the subfield, the class from
    // getDataType and, if present, the units converter's MDX unit. A DiagnosticServerException is
    // logged and leaves the result null.
    @Override
    public Codec<T> getCodec() {
        if (dataTypeConverter == null) {
            try {
                if (unitsConverter != null) {
                    dataTypeConverter = new VehicleDomainDataTypeConverter(signalSubfield, getDataType(), unitsConverter.getMdxUnit());
                } else {
                    dataTypeConverter = new VehicleDomainDataTypeConverter(signalSubfield, getDataType(), null);
                }
            } catch (DiagnosticServerException e) {
                LOG.error("failed to get DataType Converter",e);
            }
        }
        return dataTypeConverter;
    }

    // ENUMERATED maps to Integer, BYTES and ASCII map to String, and every other data type maps to
    // Double. The result is null when there is no subfield.
    public Class getDataType() {
        Class dataType = null;
        if (signalSubfield != null) {
            switch (signalSubfield.getDataType()) {
                case ENUMERATED:
                    dataType = Integer.class;
                    break;
                case BYTES:
                case ASCII: //String
                    dataType = String.class;
                    break;
                default:
                    dataType = Double.class;
            }
        }
        return dataType;
    }

    // Converts from the signal's own unit to the units converter's original unit. After the first
    // success the converter is cached, so later calls ignore their signal argument. With no units
    // converter and nothing cached, it returns null. A unit mismatch is logged and rethrown as
    // DataDecodingException.
    public UnitConverter getVCMMConverter(MeasurementSignal signal) throws DataDecodingException {
        if (vcmmConverter == null) {
            javax.measure.Unit oldUnit = signal.getJavaUnit();
            if (unitsConverter != null) {

                try {
                    javax.measure.Unit mdxUnit = unitsConverter.getOriginalUnit().getJavaUnit();
                    vcmmConverter = oldUnit.getConverterToAny(mdxUnit);
                } catch (UnconvertibleException | IncommensurableException e) {
                    LOG.error("failed to construct a Converter",e);
                    throw new DataDecodingException("(UnconvertibleException | IncommensurableException");
                }
            }
        }
        return vcmmConverter;
    }

    // Builds the reverse direction, from the units converter's original unit back to the signal's
    // unit. It is built afresh on every call without caching, and it is null when no units
    // converter is set.
    public UnitConverter getVCMMTriggerRangeConverter(MeasurementSignal signal) throws DataDecodingException {
        UnitConverter converter = null;
        Unit oldUnit = signal.getJavaUnit();
        if (unitsConverter != null) {
            try {
                javax.measure.Unit mdxUnit = unitsConverter.getOriginalUnit().getJavaUnit();
                converter = mdxUnit.getConverterToAny(oldUnit);
            } catch (UnconvertibleException | IncommensurableException e) {
                LOG.error("failed to construct a Converter",e);
                throw new DataDecodingException("(UnconvertibleException | IncommensurableException");
            }
        }
        return converter;
    }

    // Adopts the first sample signal whose ID, as built by getSignalIdAsString, equals the
    // subfield ID ignoring case. If nothing matches, the previous commsSignal is kept and checked
    // instead. Returns null when commsSignal was never set or when the sample has no raw value for
    // it.
    private CommsSignal getCommsSignal(VehicleCommsSample commsSample) {
        if (commsSignal != null) {
            List<CommsSignal> signalList = commsSample.getSignals();
            if (signalList != null) {
                for (CommsSignal comSig : signalList) {
                    if (signalSubfield.getIdAsString().equalsIgnoreCase(getSignalIdAsString(comSig))) {
                        commsSignal = comSig;
                        break;
                    }
                }
            }
            if (commsSample.getRawValue(commsSignal) == null) { // the sample holds no bytes of this DID
                return null;
            }

        }
        return commsSignal;
    }

    // Builds an uppercase hexadecimal ID from the DID number and the most and least significant
    // bits, using the source signal for packet signals. For DID 0xF190 with msb 15 and lsb 0, it
    // yields F190:F-0.
    private String getSignalIdAsString(CommsSignal commsSignal) {
        SignalType signalType = commsSignal.getType();
        CommsSignal sourceSignal = commsSignal;
        if (signalType == SignalType.PACKET) {
            sourceSignal = ((PacketSignal) commsSignal).getSourceSignal();
        }
        int did = sourceSignal.getDid().getNumber();

        int msb = (int) sourceSignal.getSubField().getMostSigBit();
        int lsb = (int) sourceSignal.getSubField().getLeastSigBit();

        // Locale.ENGLISH keeps the uppercasing independent of the default locale.
        return (Integer.toHexString(did) + ":" + Integer.toHexString(msb) + "-" + Integer.toHexString(lsb)).toUpperCase(Locale.ENGLISH);
    }

    @Override
    public Class getTargetType() {
        return getDataType();
    }

    public Subfield getSignalSubfield() {
        return signalSubfield;
    }

    // Matches when the MDL item's lsb, msb and signal ID equal this subfield's lsb, msb and short
    // name. Failing that, it matches when they equal those of the units converter's MDL item. A
    // null application signal, or a mismatch on both sides, gives false.
    public boolean isMatchingConverter(ApplicationSignal applicationSignal) {
        if (applicationSignal != null) {
            int mdlLsb = 0;
            int mdlMsb = 0;
            String mdlSignalId = null;

            mdlSignalId = applicationSignal.getMDLItem().getSignalId();
            mdlLsb = applicationSignal.getMDLItem().getLsb();
            mdlMsb = applicationSignal.getMDLItem().getMsb();

            if (signalSubfield != null) {
                if ((mdlLsb == signalSubfield.getLsb()) && (mdlMsb == signalSubfield.getMsb()) &&
                        (signalSubfield.getShortName().equals(mdlSignalId))) {
                    return true;
                }
            }
            if (unitsConverter != null) {
                if (unitsConverter.getMDLItem() != null&&((mdlLsb == unitsConverter.getMDLItem().getLsb()) && (mdlMsb == unitsConverter.getMDLItem().getMsb()) &&
                        (unitsConverter.getMDLItem().getSignalId().equals(mdlSignalId)))) {
                    return true;
                }
            }
        }
        return false;
    }

    // Both unit-name getters return null when no units converter is set.
    public String getUserUnitStr() {
        if (unitsConverter != null) {
            return unitsConverter.getUserUnitName();
        } else {
            return null;
        }
    }

    public String getUserLiteralStr() {
        if (unitsConverter != null) {
            return unitsConverter.getUserLiteralName();
        } else {
            return null;
        }
    }

    public UnitsConverter getUnitsConverter() {
        return unitsConverter;
    }
    public void setUnitsConverter(UnitsConverter unitsConverter) {
        this.unitsConverter=unitsConverter;
    }

    // Taken from the subfield's DID rather than from the subfield's own bit range.
    public long getByteSize() {
        return signalSubfield.getDid().getSize();
    }
}
