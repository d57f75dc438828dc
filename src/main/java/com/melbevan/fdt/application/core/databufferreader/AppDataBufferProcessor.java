package com.melbevan.fdt.application.core.databufferreader;

import com.melbevan.etis.runtime.apps.otx.utils.types.core.StreamVariable;
import com.melbevan.etis.runtime.services.common.exceptions.DataDecodingException;
import com.melbevan.etis.runtime.utils.io.ByteCollection;
import com.melbevan.fdt.application.core.Signal.ApplicationSignal;
import com.melbevan.fdt.application.core.Signal.GenericConverterWrapper;
import com.melbevan.fdt.comms.measurement.MeasurementHelper;
import com.melbevan.fdt.hmi.core.application.AuthorLogUtil;
import com.melbevan.fdt.runtime.dataAcquisition.core.channel.ChannelConfiguration;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.CommsConverter;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.CommsSignal;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.Converter;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.MeasurementSignal;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.events.DaqEvent;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.events.ErrorEvent;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.events.MeasurementSample;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.events.NegativeResponseEvent;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.events.NoResponseEvent;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.events.RapidDataStopEvent;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.events.RecordingEvent;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.events.VehicleCommsSample;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.stream.Stream;
import com.melbevan.fdt.runtime.dataAcquisition.core.impl.data.channel.ChannelConfigurationImpl;
import com.melbevan.fdt.runtime.dataAcquisition.core.trigger.TriggerEvent;
import com.melbevan.otx.command.exception.FdrsRuntimeException;
import com.melbevan.otx.services.application.model.Application;
import com.melbevan.otx.services.system.SystemProperties;
import com.melbevan.otx.services.system.SystemPropertyType;
import com.melbevan.otx.services.vci.exception.VCIException;
import com.melbevan.otx.services.vehicle.model.MDLItem;
import com.melbevan.otx.services.vehicle.model.MMSignal;
import com.melbevan.otx.services.vehicle.model.Signal;
import com.melbevan.service.application.model.ApplicationState;
import com.melbevan.service.application.model.ApplicationStateSubtype;
import com.melbevan.service.application.model.Severity;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data buffer event processor
 *
 */
public abstract class AppDataBufferProcessor implements DataBufferReaderWorkerListener {
    /**
     * The hex format constant below is a compile-time constant, so it is already set when
     * instances initialise this field.
     */
    private static final transient Logger LOG = LoggerFactory.getLogger(AppDataBufferProcessor.class);

    protected Stream stream;
    protected String stringHexFormat = STR_HEX_FORMAT;
    /**
     * Each call to processApplicationSignal appends to this list. Entries from earlier calls stay,
     * and duplicates are not filtered.
     */
    protected final ArrayList<ApplicationSignal> appSignals = new ArrayList<ApplicationSignal>();

    /** Format string for an unsigned word in hex */
    private static final String STR_HEX_FORMAT = "%04X";

    /**
     * Store the stream and wrap each passed signal in an ApplicationSignal
     */
@SuppressFBWarnings("BC_UNCONFIRMED_CAST_OF_RETURN_VALUE")
    protected void processApplicationSignal(List<Signal> appSignalList, StreamVariable streamVariable) {

        // The stream is replaced even when the signal list is null. A value that is not a Stream
        // throws ClassCastException here.
        stream = (Stream) streamVariable.getValue();

        // Place each of the application signals in the array of application signals
        if (null != appSignalList) {
            // List order is kept, and setConverterAppSignals is applied to signals in that order.
            for (Signal appSignal : appSignalList) {
                ApplicationSignal appSig = new ApplicationSignal(appSignal);
                appSignals.add(appSig);
            }
        }
    }
    
    /**
     * Set the converter for the specified signal from the passed set of converters. If a suitable
     * converter for that signal is found it is returned, otherwise null is returned and an
     * application error is stored. This routine assumes that access to the converter list has
     * already been controlled.
     * 
     * @param application Application
     * @param appSignal Application signal to set the converter for.
     * @param convs List of converters
     * @return the matching converter or null
     */
    public static Converter<?> setConverterAppSignals(Application application, ApplicationSignal appSignal, List<Converter<?>> convs) {
        Converter<?> retConv = null;
        // check for a suitable converter
        if (null == convs) {
            // A null list is only logged. Unlike a failed match, no application error is stored.
            LOG.error("No converters have been supplied to the Application!");
        } else {
            CommsSignal commsSig = null;
            for (Converter<?> cnv : convs) {
                com.melbevan.fdt.runtime.dataAcquisition.core.data.Signal sig = cnv.getSignal();
                // Need to handle default converters: if
                // this signal represents the default converter set so be it
                // otherwise see if the signal matches
                if (cnv instanceof GenericConverterWrapper) {
                    GenericConverterWrapper gcw = (GenericConverterWrapper) cnv;
                    if (gcw.isMatchingConverter(appSignal)) {
                        appSignal.setCachedLiteralUnitsString(gcw.getUserLiteralStr());
                        retConv = cnv;
                        break;
                    }
                }
                // The first converter in list order that matches is used; later matches are
                // ignored.
                if (sig instanceof CommsSignal) {
                    // A converter must apply to this signals DID in the same way
                    if (appSignal.isMySignal((CommsSignal) sig)) {
                        retConv = cnv;
                        commsSig = (CommsSignal) sig;
                        break;
                    }
                } else if (sig instanceof MeasurementSignal) {
                    MeasurementSignal msig = (MeasurementSignal) sig;
                    if (msig.getId() == appSignal.getDidNumber()) {
                        retConv = cnv;
                        
                        MDLItem mdlItem = appSignal.getMDLItem();
                        if (mdlItem instanceof MMSignal) {
                            // Application signal that references a MM
                            MMSignal mmSignal = (MMSignal) mdlItem;
                            ChannelConfiguration channelConfiguration = msig.getChannelConfig();
                            if (channelConfiguration instanceof ChannelConfigurationImpl) {
                                ChannelConfigurationImpl mmChannelConfig = (ChannelConfigurationImpl) channelConfiguration;
                                // This changes the channel configuration held by the converter's
                                // signal, not a copy. It happens only for an MMSignal item with a
                                // ChannelConfigurationImpl.
                                mmChannelConfig.setChannelNumber(MeasurementHelper.getChannelID(mmSignal));
                            }
                        }
                        
                        break;
                    }
                }
            }

            if (retConv != null) {
                // commsSig is non-null only for a CommsSignal match. Wrapper and measurement
                // matches pass null.
                appSignal.setConverter(retConv, commsSig);
            } else {
                // Lowercase and unpadded, e.g. DID 4660 gives "1234" and 255 gives "ff". A
                // negative value gives eight hex digits.
                String acronymHexDid = Integer.toHexString(appSignal.getDidNumber());
                FdrsRuntimeException ex = new FdrsRuntimeException("AppDataBufferProcessor: Expected application signal not found for signal " + appSignal.getAcronym() + "("
                        + acronymHexDid + ")");
                AuthorLogUtil.createAuthorErrorLogSnapshot(application, "AppDataBufferProcessor: Expected application signal not found for signal " + appSignal.getAcronym() + "("
                        + acronymHexDid + ")", ex);
                // The application is marked DATA_FATAL_ERROR but the method still returns normally
                // with null. Callers must check the result.
                AuthorLogUtil.storeApplicationError(application, ex, ApplicationState.DATA_FATAL_ERROR, Severity.HIGH, ApplicationStateSubtype.MDL2);

                LOG.warn("Converter not found for Application signal " + appSignal.getAcronym());
            }
        }
        return retConv;
    }

    /**
     * {@inheritDoc} override to process the incoming events
     */
    @Override
    @SuppressFBWarnings("BC_UNCONFIRMED_CAST")
    public void updateData(DaqEvent daqEvent) throws VCIException {
        // Each cast assumes the event type matches its class. A mismatch throws ClassCastException
        // out of the listener.
        switch (daqEvent.getType()) {
        case MEASUREMENT_SAMPLE:
            processMeasurementSample((MeasurementSample) daqEvent);
            break;
        case COMMS_SAMPLE:
            processCommsSample((VehicleCommsSample) daqEvent);
            break;
        case ERROR:
            final ErrorEvent errorEvent = (ErrorEvent) daqEvent;
            LOG.error(" ERROR EVENT RECEIVED !!!!!!");
            processError(errorEvent);
            break;
        case NEGATIVE_RESPONSE:
            final NegativeResponseEvent negativeResponseEvent = (NegativeResponseEvent) daqEvent;
            LOG.error(" NEGATIVE RESPONSE RECEIVED !!!!!!");
            processNegativeResponse(negativeResponseEvent);
            break;
        case NO_RESPONSE:
            final NoResponseEvent noResponseEvent = (NoResponseEvent) daqEvent;
            LOG.error(" NO RESPONSE RECEIVED !!!!!!");
            processNoResponse(noResponseEvent);
            break;
        case RECORDING:
            final RecordingEvent recordingEvent = (RecordingEvent) daqEvent;
            LOG.error(" RECORDING EVENT RECEIVED !!!!!!");
            processRecording(recordingEvent);
            break;
        case TRIGGER_STATUS:
            processTrigger((TriggerEvent) daqEvent);
            break;
        case RAPID_DATA_STOP:
            final RapidDataStopEvent rapidDataStopEvent = (RapidDataStopEvent) daqEvent;
            LOG.error(" RAPID DATA STOP EVENT RECEIVED !!!!!!");
            processRapidDataStopEvent(rapidDataStopEvent);       
            break;
        case MEASUREMENT_ERROR:
            final ErrorEvent measurementErrorEvent = (ErrorEvent) daqEvent;
            LOG.info("Measurement Error Event : {}", measurementErrorEvent);
            // Only measurement errors whose class name ends in "MeasurementException" reach
            // processError. All others are only logged.
            if (measurementErrorEvent.getClassName().endsWith("MeasurementException")) {
                processError(measurementErrorEvent);
            }
            break;
        default:
            LOG.info("Unknown event: " + daqEvent.getClass().getName());
            break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateData(DaqEvent[] eventBuffer, int passedBufferCount) throws VCIException {
        // Only the first passedBufferCount entries are valid; the array is reused, so later slots
        // may hold old events. An exception from one event skips the rest of the batch.
        for (int bufferIndex = 0; bufferIndex < passedBufferCount; bufferIndex++) {
            updateData(eventBuffer[bufferIndex]);
        }
    }

    /**
     * Override this method to process measurement samples that will match the application
     * requirements
     * @param sample the measurement sample
     */
    public abstract void processMeasurementSample(MeasurementSample sample);

    /**
     * Override this method to process Normal PID comms events that will match the application
     * requirements
     * @param sample the comms sample
     */
    public abstract void processCommsSample(VehicleCommsSample sample);

    /**
     * Override this method to allow error events to be handled by derived classes
     * @param sample the error event
     * @throws VCIException
     */
    public abstract void processError(ErrorEvent sample) throws VCIException;

    /**
     * Override this method to process Negative Response events
     * @param sample the NeagtiveResponseEvent
     */
    public abstract void processNegativeResponse(NegativeResponseEvent sample);

    /**
     * Override this method to process NoResponse events
     * @param sample the NoResponseEvent
     */
    public abstract void processNoResponse(NoResponseEvent sample);

    /**
     * Override this method to allow recording events to be handled by derived classes
     * @param recordingEvent the RecordingEvent
     */
    public abstract void processRecording(RecordingEvent recordingEvent);

    /**
     * Override this method to allow for trigger events
     * @param sample the TriggerEvent
     */
    public abstract void processTrigger(TriggerEvent sample);
    
    /**
     * Override this method to allow for rapid data stop events
     * @param rapidDataStop of type RapidDataStopEvent
     */
    public abstract void processRapidDataStopEvent(RapidDataStopEvent rapidDataStop);
    
    /**
     * Write only data was updated
     */
    @Override
    public void updateWriteOnlyData() { }
    
    /**
     * Comms Data Buffer was cleared
     */
    @Override
    public void onCommsDataBufferCleared() { }

    /**
     * Provides the value of the signal decoded by the converter
     * 
     * @param converter - the converter
     * @param rawValue - the raw value
     * @return value of the converter
     * @throws DataDecodingException An exception raised for errors related to decoding PIDs.
     */
    public double getDecodedValue(CommsConverter<?> converter, ByteCollection rawValue) throws DataDecodingException {
        // 0 is returned when the converter is null or a fake connection is configured.
        double value = 0;
        // This is read on every call. A missing property parses as false.
        boolean fake = Boolean.parseBoolean(SystemProperties.getProperty(SystemPropertyType.FAKE_CONNECTION));
        if (!fake && converter != null) {
            // The target type is compared by class name. Any other target type requires decode to
            // return an Integer, or the cast fails.
            if (converter.getTargetType().getName().equals("java.lang.Double")) {
                value = (Double) converter.getCodec().decode(rawValue);
            } else {
                value = (Integer) converter.getCodec().decode(rawValue);
            }
        }
        return value;
    }

    /**
     * Provides the value of the converter
     * 
     * @param applicationSignal - the Application signal
     * @return value of the converter
     * @throws DataDecodingException An exception raised for errors related to decoding PIDs.
     */
    public double getConverterValue(ApplicationSignal applicationSignal) throws DataDecodingException {
        Converter<?> converter = applicationSignal.getConveter();
        ByteCollection rawValue = applicationSignal.getRawValue();
        
        // The signal's converter must be a CommsConverter or null, otherwise this cast throws.
        return getDecodedValue((CommsConverter<?>)converter, rawValue);
    }

    /**
     * {@inheritDoc} override to process the incoming events
     */
    @Override
    public void handleRuntimeException(Exception exception) {
    }
}
