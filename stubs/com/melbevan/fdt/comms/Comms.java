// Stand-in for the FDT comms service: module controllers, sessions, converters and OBD reads on the simulated vehicle.
package com.melbevan.fdt.comms;

import com.melbevan.dsp.domain.vehicle.data.module.did.DataType;
import com.melbevan.dsp.domain.vehicle.data.module.did.NumericDidParameter;
import com.melbevan.dsp.domain.vehicle.module.did.Subfield;
import com.melbevan.etis.runtime.mdx.Did;
import com.melbevan.etis.runtime.mdx.SubField;
import com.melbevan.etis.runtime.mdx.Units;
import com.melbevan.etis.runtime.mdx.resolver.MdxResolutionException;
import com.melbevan.etis.runtime.services.common.exceptions.DataDecodingException;
import com.melbevan.etis.runtime.services.common.exceptions.DataEncodingException;
import com.melbevan.etis.runtime.services.common.exceptions.DiagnosticServerException;
import com.melbevan.etis.runtime.services.vehicle.comms.core.Time;
import com.melbevan.etis.runtime.services.vehicle.comms.core.data.DidValue;
import com.melbevan.etis.runtime.services.vehicle.comms.core.transaction.ListDataResponse;
import com.melbevan.etis.runtime.utils.io.ByteCollection;
import com.melbevan.etis.runtime.utils.io.codec.AbstractCodec;
import com.melbevan.fdsp.quantity.unitspec.NoSuchUnitSpecElementException;
import com.melbevan.fdsp.quantity.unitspec.Unit;
import com.melbevan.fdsp.quantity.unitspec.impl.UnitSpecImpl;
import com.melbevan.fdt.comms.exceptions.FdtCommsException;
import com.melbevan.fdt.comms.exceptions.NoResponseException;
import com.melbevan.fdt.runtime.dataAcquisition.core.Session;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.CommsConverter;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.CommsSignal;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.events.DaqEvent;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.events.VehicleCommsSample;
import com.melbevan.otx.services.mdx.MdxHelper;
import com.melbevan.otx.services.vehicle.model.Module;
import com.melbevan.otx.services.vehicle.model.Packet;
import com.melbevan.otx.services.vehicle.model.Signal;
import com.melbevan.otx.services.vehicle.model.mdx.TransmissionModeSupported;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.measure.IncommensurableException;
import javax.measure.UnconvertibleException;
import javax.measure.UnitConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import standin.StandInHost;

/**
 * The comms service over the simulated vehicle ({@link StandInHost#vehicle}). Converters decode a signal's bits out of
 * its DID bytes as an unsigned number (two's complement for a SIGNED subfield), scaled raw x num / den + offset by the
 * signal's vehicle-domain subfield in {@link StandInHost#dspSubfields} when it has a numeric one, in the unit of the
 * module's MDX data ({@link StandInHost#mdxHelpers}) or else of that subfield.
 */
public class Comms {

    /** The OBD info type (Mode 09) of the VIN. */
    public static final int INFO_TYPE_VIN = 0xF802;

    private static final Logger LOG = LoggerFactory.getLogger(Comms.class);

    private Session session;
    private boolean obdServiceFactoryOpen;

    public Comms() {
    }

    public ModuleController createModuleController(int nodeAddress) throws FdtCommsException {
        return new ModuleController(nodeAddress);
    }

    /** A session sampling the signals and packets (see {@link Session}); it replaces the open one. */
    public Session createSession(List<Signal> singleRateSignals, List<Packet> rapidRatePackets, Time timeout,
            int streamBufferSize, Map<Module, TransmissionModeSupported> transmissionModes) throws FdtCommsException {
        return createSession(singleRateSignals, rapidRatePackets, timeout, streamBufferSize, transmissionModes, false);
    }

    /** As the 5-argument form; didPortions: packets carry only the DID portions of their signals. */
    public synchronized Session createSession(List<Signal> singleRateSignals, List<Packet> rapidRatePackets,
            Time timeout, int streamBufferSize, Map<Module, TransmissionModeSupported> transmissionModes,
            boolean didPortions) throws FdtCommsException {
        if (!StandInHost.vehicle.deviceConnected) {
            throw new FdtCommsException("CreateSessionFailedException: no device connected");
        }
        closeSession();
        session = new Session(singleRateSignals, rapidRatePackets, timeout, streamBufferSize,
                transmissionModes == null ? Collections.emptyMap() : transmissionModes, didPortions);
        return session;
    }

    /** Stops and releases the session made by createSession, if any. */
    public synchronized void closeSession() {
        if (session != null) {
            session.deallocate();
            session = null;
        }
    }

    /**
     * An OBD Mode 09 request. {@link #INFO_TYPE_VIN} is answered with the vehicle's VIN when it has a module: one ListDataResponse holding one DidValue of DID F802 with one subfield "VIN".
     *
     * @throws NoResponseException no module answers (no VIN, no module, or another info type)
     */
    public synchronized List<ListDataResponse> requestInfoType(int infoType) throws FdtCommsException {
        if (!StandInHost.vehicle.deviceConnected) {
            throw new FdtCommsException("No device connected");
        }
        obdServiceFactoryOpen = true;
        Map<Integer, ?> modules = StandInHost.vehicle.modules();
        String vin = StandInHost.vehicle.vin;
        if (infoType != INFO_TYPE_VIN || vin == null || vin.isEmpty() || modules.isEmpty()) {
            throw new NoResponseException(String.format("No response to OBD info type 0x%04X", infoType));
        }
        byte[] bytes = vin.getBytes(StandardCharsets.US_ASCII);
        Did did = new Did(INFO_TYPE_VIN, bytes.length,
                Collections.singletonList(new SubField("VIN", 0, bytes.length * 8L - 1)));
        DidValue value = new DidValue(did, new ByteCollection(bytes));
        return Collections.singletonList(new ListDataResponse(Collections.singletonList(value)));
    }

    /** Releases the OBD service that requestInfoType opened. */
    public synchronized void removeOBDServiceFactory() {
        if (obdServiceFactoryOpen) {
            LOG.debug("OBD service factory removed");
        }
        obdServiceFactoryOpen = false;
    }

    public CommsSignal createCommsSignalFromComplexToolSignal(Signal signal) throws FdtCommsException {
        if (signal == null) {
            throw new FdtCommsException("No signal to make a comms signal of");
        }
        GenericSignal commsSignal = new GenericSignal(signal.getNodeAddress(), signal.getSignalId(), signal.getName(),
                signal.getLsb(), signal.getMsb(), null);
        commsSignal.setNakedSignal(signal);
        return commsSignal;
    }

    /** A converter giving the signal's value as a Double in its MDX (or vehicle-domain) unit. */
    public SignalConverter createConverter(Signal signal) throws FdtCommsException {
        return new SignalConverter((GenericSignal) createCommsSignalFromComplexToolSignal(signal), null);
    }

    /** A converter giving the signal's value as a Double in the given (user) unit. */
    public SignalConverter createUnitConverter(Signal signal, Unit unit) throws FdtCommsException {
        return new SignalConverter((GenericSignal) createCommsSignalFromComplexToolSignal(signal), unit);
    }

    /** The signal's value in the DID bytes, as a converter of the signal decodes it. */
    public double getConvertedValueInDouble(Signal signal, ByteCollection didValue)
            throws DataDecodingException, FdtCommsException {
        return createConverter(signal).getCodec().decode(didValue);
    }

    /** Decodes one signal: its subfield of a comms sample's DID bytes, scaled, in a unit. */
    public static final class SignalConverter implements CommsConverter<Double> {

        private final GenericSignal signal;
        private final SignalCodec codec;

        SignalConverter(GenericSignal signal, Unit targetUnit) {
            this.signal = signal;
            this.codec = new SignalCodec(signal, targetUnit);
        }

        @Override
        public GenericSignal getSignal() {
            return signal;
        }

        /** The signal's value in a comms sample that carries its DID. */
        @Override
        public Object decode(DaqEvent event) throws DiagnosticServerException {
            if (!(event instanceof VehicleCommsSample)) {
                throw new DataDecodingException("Not a comms sample: " + event);
            }
            ByteCollection didValue = ((VehicleCommsSample) event).getRawValue(signal);
            if (didValue == null) {
                throw new DataDecodingException("The sample does not carry " + signal);
            }
            return codec.decode(didValue);
        }

        @Override
        public SignalCodec getCodec() {
            return codec;
        }

        @Override
        public Class getTargetType() {
            return Double.class;
        }

        @Override
        public String toString() {
            return "SignalConverter[" + signal + "]";
        }
    }

    /** Whole DID bytes to and from the signal's scaled value. */
    public static final class SignalCodec extends AbstractCodec<Double> {

        private final int lsb;
        private final int msb;
        private final boolean signed;
        private final double numerator;
        private final double denominator;
        private final double offset;
        private final UnitConverter toTarget;

        SignalCodec(GenericSignal signal, Unit targetUnit) {
            lsb = signal.getLsb();
            msb = signal.getMsb();
            Subfield subfield = dspSubfield(signal);
            NumericDidParameter scaling = subfield != null && subfield.getConverter() instanceof NumericDidParameter
                    ? (NumericDidParameter) subfield.getConverter() : null;
            signed = subfield != null && subfield.getDataType() == DataType.SIGNED;
            numerator = scaling == null ? 1 : scaling.getNumerator();
            denominator = scaling == null || scaling.getDenominator() == 0 ? 1 : scaling.getDenominator();
            offset = scaling == null ? 0 : scaling.getOffset();
            toTarget = targetUnit == null ? null
                    : converter(sourceUnit(signal, scaling), targetUnit.getJavaUnit(), signal);
        }

        @Override
        public Class<Double> getTargetClass() {
            return Double.class;
        }

        @Override
        public Double decode(ByteBuffer data) throws DataDecodingException {
            byte[] bytes = remaining(data);
            if (lsb < 0 || msb < lsb || msb >= bytes.length * 8) {
                throw new DataDecodingException("Bits " + msb + ".." + lsb + " lie outside the " + bytes.length
                        + " DID bytes");
            }
            int width = msb - lsb + 1;
            BigInteger raw = new BigInteger(1, bytes).shiftRight(lsb)
                    .and(BigInteger.ONE.shiftLeft(width).subtract(BigInteger.ONE));
            if (signed && raw.testBit(width - 1)) {
                raw = raw.subtract(BigInteger.ONE.shiftLeft(width));
            }
            double value = raw.doubleValue() * numerator / denominator + offset;
            return toTarget == null ? value : toTarget.convert(value);
        }

        /** Writes the value into the subfield's bits of zeroed DID bytes (the buffer's remaining bytes). */
        @Override
        public void encode(Double value, ByteBuffer data) throws DataEncodingException {
            int size = data.remaining();
            if (msb >= size * 8) {
                throw new DataEncodingException("Bits " + msb + ".." + lsb + " do not fit in " + size + " bytes");
            }
            double scaled = toTarget == null ? value : toTarget.inverse().convert(value.doubleValue());
            BigInteger raw = BigDecimal.valueOf((scaled - offset) * denominator / numerator)
                    .setScale(0, RoundingMode.HALF_UP).toBigInteger();
            int width = msb - lsb + 1;
            BigInteger min = signed ? BigInteger.ONE.shiftLeft(width - 1).negate() : BigInteger.ZERO;
            BigInteger max = (signed ? BigInteger.ONE.shiftLeft(width - 1) : BigInteger.ONE.shiftLeft(width))
                    .subtract(BigInteger.ONE);
            if (raw.compareTo(min) < 0 || raw.compareTo(max) > 0) {
                throw new DataEncodingException("Value " + value + " does not fit in bits " + msb + ".." + lsb);
            }
            byte[] magnitude = raw.and(BigInteger.ONE.shiftLeft(width).subtract(BigInteger.ONE)).shiftLeft(lsb)
                    .toByteArray();
            byte[] bytes = new byte[size];
            int copied = Math.min(magnitude.length, size);
            System.arraycopy(magnitude, magnitude.length - copied, bytes, size - copied, copied);
            data.put(bytes);
        }

        /** The DID bytes that hold the subfield. */
        @Override
        public int getMinimumByteSize(Double value) {
            return msb / 8 + 1;
        }

        private static Subfield dspSubfield(GenericSignal signal) {
            Map<String, Subfield> subfields = StandInHost.dspSubfields.get(signal.getNodeAddress());
            return subfields == null ? null : subfields.get(signal.getSignalId());
        }

        /** The unit of the signal's value: from the module's MDX data, else from its vehicle-domain scaling. */
        @SuppressWarnings("rawtypes")
        private static javax.measure.Unit sourceUnit(GenericSignal signal, NumericDidParameter scaling) {
            Units units = null;
            MdxHelper mdx = StandInHost.mdxHelpers.get(signal.getNodeAddress());
            if (mdx != null) {
                try {
                    units = mdx.getMdxUnits(signal.getDidID(), signal.getLsb(), signal.getMsb());
                } catch (MdxResolutionException e) {
                    LOG.debug("No MDX units for {}", signal);
                }
            }
            if (units == null && scaling != null && scaling.getUnit() != null) {
                units = Units.get(scaling.getUnit());
            }
            try {
                return units == null ? null : new UnitSpecImpl().getUnitFor(units).getJavaUnit();
            } catch (NoSuchUnitSpecElementException e) {
                LOG.warn("No unit for {} of {}", units, signal);
                return null;
            }
        }

        @SuppressWarnings("rawtypes")
        private static UnitConverter converter(javax.measure.Unit from, javax.measure.Unit to, GenericSignal signal) {
            if (from == null || to == null) {
                LOG.warn("{} is not converted: unit unknown", signal);
                return null;
            }
            try {
                return from.getConverterToAny(to);
            } catch (UnconvertibleException | IncommensurableException e) {
                LOG.warn("{} is not converted: {} and {} are incommensurable", signal, from, to);
                return null;
            }
        }
    }
}
