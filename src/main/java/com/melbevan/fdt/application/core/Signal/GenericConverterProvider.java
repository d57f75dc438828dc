/*
 * Turns vehicle Signals into Converter objects, each wrapping the signal's DID subfield, a
 * UnitsConverter and a GenericSignal built from the signal's node address, id, name and bit range.
 * Subfields come from the ServiceProcessor found through ServiceHelper: in one bulk call for a
 * list, or one lookup for a single signal, which then fails with MdlServiceException if none
 * exists. A UnitsConverter built from the signal and application is used unless it reports no
 * current user unit, in which case createUnitConverter derives one from a raw unit.
 */
package com.melbevan.fdt.application.core.Signal;

import com.melbevan.dsp.domain.utilities.helpers.ServiceHelper;
import com.melbevan.dsp.domain.vehicle.data.module.did.DidParameter;
import com.melbevan.dsp.domain.vehicle.data.module.did.NumericDidParameter;
import com.melbevan.dsp.domain.vehicle.module.did.Subfield;
import com.melbevan.dsp.domain.vehicle.services.ServiceProcessor;
import com.melbevan.fdt.application.core.utils.UnitsConverter;
import com.melbevan.fdt.comms.GenericSignal;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.Converter;
import com.melbevan.otx.services.application.model.Application;
import com.melbevan.otx.services.masterlists.mdl.MdlServiceException;
import com.melbevan.otx.services.vehicle.model.Signal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericConverterProvider {

    private static final Logger LOG = LoggerFactory.getLogger(GenericConverterProvider.class);

    public static List<Converter<?>> getConverters(List<Signal> listOfSignals,
            Application application) {
        LOG.debug("Loading Converter's from vehicle domain");
        List<Converter<?>> results = new ArrayList<Converter<?>>();
        ServiceProcessor serviceProcessor = ServiceHelper.getService(ServiceProcessor.class);
        // One bulk lookup for all signals; a signal missing from the map gets a null subfield,
        // which is passed on to the wrapper without any error, unlike getConverter.
        Map<Signal, Subfield> signalsSubFields = serviceProcessor.getSignalsSubFields(listOfSignals,
                application);
        for (Signal signal : listOfSignals) {
            GenericSignal genericSignal = new GenericSignal(
                    signal.getNodeAddress(),
                    signal.getSignalId(),
                    signal.getName(),
                    signal.getLsb(),
                    signal.getMsb(),
                    null
                    );
            UnitsConverter unitsConverter = new UnitsConverter(signal, application);
            // The fallback can itself return null, and that null is then what the wrapper
            // receives.
            if (unitsConverter.getCurrentUserUnitNoMDX() == null) {
                unitsConverter = createUnitConverter(signalsSubFields.get(signal), signal);
            }
            // Keeps the source Signal attached to the GenericSignal alongside the copied fields.
            genericSignal.setNakedSignal(signal);
            results.add(new GenericConverterWrapper(signalsSubFields.get(signal), unitsConverter,
                    genericSignal));
        }
        return results;
    }

    public static Converter<?> getConverter(Signal signal, Application application)
            throws MdlServiceException {
        LOG.debug("Loading Converter from vehicle domain");
        GenericSignal genericSignal = new GenericSignal(
                signal.getNodeAddress(),
                signal.getSignalId(),
                signal.getName(),
                signal.getLsb(),
                signal.getMsb(),
                null
                );
        ServiceProcessor serviceProcessor = ServiceHelper.getService(ServiceProcessor.class);
        Subfield signalSubfield = serviceProcessor.getSignalSubfield(signal, application);
        // Unlike the list version, a missing subfield is an error here.
        if (signalSubfield == null) {
            throw new MdlServiceException("Unable to get signal converter for :" + signal
                    .getSignalId());
        }
        UnitsConverter unitsConverter = new UnitsConverter(signal, application);
        if (unitsConverter.getCurrentUserUnitNoMDX() == null) {
            unitsConverter = createUnitConverter(signalSubfield, signal);
        }
        genericSignal.setNakedSignal(signal);
        return new GenericConverterWrapper<DidParameter>
                (signalSubfield, unitsConverter, genericSignal);
    }

    /**
     * Picks the raw unit source: the UNITS_RAW parameter when the units group is exactly
     * "Acceleration" (case-sensitive) or the spec is "VCMM" in any case, e.g. spec "vcmm" with no
     * group; otherwise the unit of a numeric DID converter. Returns null when neither applies.
     */
    protected static UnitsConverter createUnitConverter(Subfield signalSubfield, Signal signal) {
        String unitGroupType = signal.getParameterStringValue("UNITS_GROUP");
        if ((unitGroupType != null
                && unitGroupType.equals("Acceleration"))
                || "VCMM".equalsIgnoreCase(signal.getSpec())) {
            LOG.debug("Creating Unit Converter for {}", signal.getSignalId());
            String rawUnit = signal.getParameterStringValue("UNITS_RAW");
            return new UnitsConverter(rawUnit);
        } else if (signalSubfield != null && signalSubfield.getConverter() != null) {
            NumericDidParameter converter;
            DidParameter didParameter = signalSubfield.getConverter();
            // A non-numeric DID parameter falls through to the null return.
            if (didParameter instanceof NumericDidParameter) {
                LOG.debug("Creating Unit Converter for {}", signal.getSignalId());
                converter = (NumericDidParameter) didParameter;
                String rawUnit = converter.getUnit();
                return new UnitsConverter(rawUnit);
            }
        }
        return null;
    }

}
