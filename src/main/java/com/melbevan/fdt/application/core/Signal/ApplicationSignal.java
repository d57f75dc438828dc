/*
 * Binds one MDL item (a diagnostic signal, command or measurement signal) to an HMI variable and
 * keeps that variable's value and timestamp current from incoming data-acquisition samples. Each
 * updateSignal overload first checks whether the incoming signal belongs to this item, by node
 * address, DID number and bit range for vehicle comms or by DID and channel for measurements. It
 * then takes the raw bytes or integer and decodes them through the attached converter, optionally
 * via a value cache, or through a plain integer fallback. When a fake connection is active, the
 * raw payload is instead parsed as number text and, for state variables, folded onto one of the
 * known states. Unit strings are looked up lazily from the MDL item and the baton owner's
 * application and cached after the first lookup.
 */
package com.melbevan.fdt.application.core.Signal;

import com.melbevan.etis.runtime.mdx.SubField;
import com.melbevan.etis.runtime.services.common.exceptions.DiagnosticServerException;
import com.melbevan.etis.runtime.utils.io.ByteCollection;
import com.melbevan.fdt.application.core.app.base.BaseAppServices;
import com.melbevan.fdt.application.core.measurement.HighResMeasurementSample;
import com.melbevan.fdt.application.core.utils.Common;
import com.melbevan.fdt.comms.measurement.MeasurementHelper;
import com.melbevan.fdt.hmi.core.application.AuthorLogUtil;
import com.melbevan.fdt.hmi.core.commands.CommandHelper;
import com.melbevan.fdt.hmi.core.time.TimeConverter;
import com.melbevan.fdt.hmi.core.variables.FloatVariable;
import com.melbevan.fdt.hmi.core.variables.StateVariable;
import com.melbevan.fdt.hmi.core.variables.StringVariable;
import com.melbevan.fdt.hmi.core.variables.Variable;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.CommsSignal;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.Converter;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.MeasurementSignal;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.SignalType;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.events.DaqEvent;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.events.MeasurementSample;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.events.VehicleCommsSample;
import com.melbevan.fdt.runtime.dataAcquisition.core.packet.PacketSignal;
import com.melbevan.otx.services.application.command.GetBatonOwner;
import com.melbevan.otx.services.application.model.Application;
import com.melbevan.otx.services.application.model.BatonOwner;
import com.melbevan.otx.services.system.SystemProperties;
import com.melbevan.otx.services.system.SystemPropertyType;
import com.melbevan.otx.services.user.config.SignalId;
import com.melbevan.otx.services.vehicle.model.Command;
import com.melbevan.otx.services.vehicle.model.MDLItem;
import com.melbevan.otx.services.vehicle.model.MMSignal;
import com.melbevan.otx.services.vehicle.model.Signal;
import com.melbevan.service.application.model.ApplicationState;
import com.melbevan.service.application.model.ApplicationStateSubtype;
import com.melbevan.service.application.model.Severity;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Identity for matching and equality comes from the MDL item's node address, DID number and
 * LSB/MSB bit range, not from the object instance.
 */
public class ApplicationSignal extends BaseAppServices {

    private static final Logger LOG = LoggerFactory.getLogger(ApplicationSignal.class);

    /**
     * The HMI variable that receives decoded values; its concrete type (float, string or state)
     * decides which decoded result types are accepted.
     */
    protected Variable appVariable;
    protected MDLItem mdlItem;
    /**
     * When null, comms samples fall back to basicConvert and measurement samples to the raw
     * integer, both only for a FloatVariable.
     */
    protected Converter<?> converter = null;
    protected boolean selected;
    /**
     * Kept as a double so high-resolution measurement timestamps (derived from picoseconds) keep
     * their fractional microseconds.
     */
    private double timestampMicroSeconds;
    protected boolean appSignalDebug = false;
    /**
     * Set once the blank-state diagnostic has been reported, so updateSignal logs it at most once
     * per instance.
     */
    protected boolean isPrinted = false;

    /**
     * Last raw comms payload; also the key into valueCache and the payload shared with associated
     * signals.
     */
    protected ByteCollection rawValue;
    /**
     * Last raw measurement value, set only by the measurement update paths.
     */
    protected Integer rawIntValue;

    /**
     * Copy of the MDL item's name, used as the DID number in every match and in hashCode.
     */
    private int didNumber = 0;
    protected SignalId signalId;
    protected CommsSignal myCommsSignal;
    /**
     * Set and returned only by its accessors here.
     */
    private ApplicationSignal sampleApplicationSignal = null;
    /**
     * Signals that are decoded from this signal's payload whenever this signal matches a comms
     * sample; null means none.
     */
    private Set<ApplicationSignal> associatedApplicationSignals = null;
    private String cachedUnitsString = null;
    private String cachedUserUnitsString = null;

    private String cachedLiteralUnitsString = null;
    private ApplicationSignalValueCache valueCache;
    private static final String PROPERTY_FALSE_STRING = "false";
    /**
     * Locale-dependent parser used only for the fake-connection text payloads; like any
     * NumberFormat it keeps internal state.
     */
    private NumberFormat nf = NumberFormat.getInstance();
    /**
     * Null until useNativeUnits is first called, then holds the cached answer.
     */
    private Boolean cachedUseNativeUnits;

    /**
     * Builds the SignalId from the item's node, name, signal id and bit range, and names the
     * initial FloatVariable by the DID in four-digit hex, e.g. name 0xF190 gives "F190".
     */
    public ApplicationSignal(MDLItem item) {
        this.mdlItem = item;
        this.signalId = new SignalId(item.getNodeAddress(), item.getName(), item.getSignalId(), item.getLsb(), item.getMsb());
        FloatVariable floatVariable = new FloatVariable();
        floatVariable.setName(this.convertIntToHex(item.getName()));
        this.appVariable = floatVariable;
        this.selected = item.isPreSelected();
        this.didNumber = item.getName();
        // Debug logging of raw values is off unless the JVM property hmi.signal.debug is set to
        // true.
        appSignalDebug = Boolean.parseBoolean(System.getProperty("hmi.signal.debug", PROPERTY_FALSE_STRING));
    }

    public Variable getAppVariable() {
        return this.appVariable;
    }

    /**
     * Truncates the stored double toward zero, dropping any fractional microseconds.
     */
    public long getTimestampMicroSeconds() {
        return (long) timestampMicroSeconds;
    }

    public double getHighResTimestampMicroSeconds() {
        return timestampMicroSeconds;
    }

    /**
     * Returns null when the MDL item is not a Command.
     */
    public Command getDiagnosticCommand() {
        Command theCommand = null;
        if (mdlItem instanceof Command) {
            theCommand = (Command) mdlItem;
        }
        return theCommand;
    }
    /**
     * Returns null when the MDL item is not a Signal.
     */
    public Signal getDiagnosticSignal() {
        Signal theSignal = null;
        if (mdlItem instanceof Signal) {
            theSignal = (Signal) mdlItem;
        }
        return theSignal;
    }

    public MDLItem getMDLItem() {
        return this.mdlItem;
    }

    /**
     * Reads the MDL item on each call, while didNumber keeps the value copied at construction.
     */
    public int getName() {
        return mdlItem.getName();
    }

    public boolean isDiagnosticCommand() {
        return mdlItem instanceof Command;
    }

    public Converter<?> getConveter() {
        return this.converter;
    }

    /**
     * Replacing the converter leaves valueCache untouched, so values cached under the old
     * converter can still be returned.
     */
    public void setConverter(Converter<?> converter) {
        LOG.trace("Setting converter:" + converter);
        this.converter = converter;
    }

    /**
     * Also records the comms signal, which getMyCommsSignal later returns.
     */
    public void setConverter(Converter<?> converter, CommsSignal signal) {
        LOG.trace("Setting converter:" + converter);
        this.converter = converter;
        this.myCommsSignal = signal;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setSelected(boolean newValue) {
        this.selected = newValue;
    }

    public SignalId getSignalId() {
        return signalId;
    }

    public void setSignalId(SignalId signalId) {
        this.signalId = signalId;
    }

    /**
     * Resolves units against the current baton owner's application on the first call only; later
     * calls return the cached string whatever the baton owner is then.
     */
    public String getUnits() {
        if (this.cachedUnitsString == null) {
            BatonOwner currentBatonOwner = CommandHelper.getCommandInvoker().invoke(new GetBatonOwner());
            this.cachedUnitsString = Common.getMdxUnitsString(getMDLItem(), currentBatonOwner.getApplication());
        }
        return this.cachedUnitsString;
    }

    /**
     * Shares its cache with getUnits(), so whichever overload runs first fixes the result; the
     * given application is used only when no baton owner is returned.
     */
    public String getUnits(Application applicationParamater) {
        if (this.cachedUnitsString == null) {
            BatonOwner currentBatonOwner = CommandHelper.getCommandInvoker().invoke(new GetBatonOwner());
            if(currentBatonOwner!=null)
            {
            	this.cachedUnitsString = Common.getMdxUnitsString(getMDLItem(), currentBatonOwner.getApplication());
            }
            else
            {
            	this.cachedUnitsString = Common.getMdxUnitsString(getMDLItem(), applicationParamater);
            }
        }
        return this.cachedUnitsString;
    }
    /**
     * Same first-call caching as getUnits, but resolves the user units string.
     */
    public String getUserUnits() {
        if (this.cachedUserUnitsString == null) {
            BatonOwner currentBatonOwner = CommandHelper.getCommandInvoker().invoke(new GetBatonOwner());
            this.cachedUserUnitsString = Common.getUserUnitsString(getMDLItem(), currentBatonOwner.getApplication());
        }
        return this.cachedUserUnitsString;
    }
    /**
     * Shares the user-units cache with getUserUnits(); the given application is the fallback used
     * only when no baton owner is returned.
     */
    public String getUserUnits(Application applicationParamater) {
        if (this.cachedUserUnitsString == null) {
            BatonOwner currentBatonOwner = CommandHelper.getCommandInvoker().invoke(new GetBatonOwner());
            if(currentBatonOwner!=null)
            {
            	this.cachedUserUnitsString = Common.getUserUnitsString(getMDLItem(), currentBatonOwner.getApplication());
            }
            else
            {
            	this.cachedUserUnitsString = Common.getUserUnitsString(getMDLItem(), applicationParamater);
            }
        }
        return this.cachedUserUnitsString;
    }
    
    /**
     * This method returns the units literal string. Without a GenericConverterWrapper the units are taken from the MDL item.
     * For user or native units, returns text rather than just an abbreviation.
     * If the units literal string from the GenericConverterWrapper is NULL, the default " " is returned.
     * @return String value of units literal string
     */
    public String getLiteralFormatUnits() {
        // A single space is the "not found" marker throughout this method and is also the default
        // returned.
        if(this.cachedLiteralUnitsString == null) {
            String unitsLiteral = " ";
            
            // With a GenericConverterWrapper the MDL2 units converter is tried first, then the
            // wrapper's user literal; other converters, or none, go straight to the MDL item's
            // user units.
            if(this.converter instanceof GenericConverterWrapper) {
                LOG.debug("Retrieving user units literal from units converter");
                final GenericConverterWrapper genericConverterWrapper = (GenericConverterWrapper) this.converter;
                if (genericConverterWrapper.getUnitsConverter() != null && genericConverterWrapper.getUnitsConverter().getMdxUnit() != null) {
                    // if an MDL2 units converter was defined, use MDL2 to get the units string
                    unitsLiteral = Common.getUserUnitsStringMDL2(mdlItem, genericConverterWrapper.getUnitsConverter().getMdxUnit());
                }
                // The case-insensitive comparison with a single space detects that the MDL2 lookup
                // was skipped or gave nothing.
                if (unitsLiteral.equalsIgnoreCase(" ")) {
                    // if either the MDL2 units converter was not defined, or the MDL2 units string was not found, use the converter's user units literal string or the existing string (" ")
                    unitsLiteral = genericConverterWrapper.getUserLiteralStr() != null ? genericConverterWrapper.getUserLiteralStr() : unitsLiteral;
                }
            }
            else {
                // no units converter - retrieve units from MDL
                BatonOwner currentBatonOwner = CommandHelper.getCommandInvoker().invoke(new GetBatonOwner());
                unitsLiteral = Common.getUserUnitsString(getMDLItem(), currentBatonOwner.getApplication());
            }
            // Cached even when the result is the single-space default, so the lookup runs only
            // once.
            this.cachedLiteralUnitsString = unitsLiteral;
        }
        // Runs on every call, after caching, so an "UNDEFINED" result (any case) is shown as a
        // blank and is stored as one.
        if ("UNDEFINED".equalsIgnoreCase(this.cachedLiteralUnitsString)) {
            this.cachedLiteralUnitsString = " ";
        }
        return this.cachedLiteralUnitsString;       
    }

    public int getNodeAddress() {
        return mdlItem.getNodeAddress();
    }

    public int getLsb() {
        return mdlItem.getLsb();
    }

    public int getMsb() {
        return mdlItem.getMsb();
    }

    /**
     * Returns true only when both bit bounds differ from -1; -1 in either bound means the item
     * covers no subfield.
     */
    public boolean isSubfieldDefined() {
        return ((getLsb() != -1) && (getMsb() != -1));
    }

    public int getDidNumber() {
        return this.didNumber;
    }

    public String getSignalID() {
        return mdlItem.getSignalId();
    }

    public String getHelpTextID() {
        return mdlItem.getHelpTextId();
    }

    /**
     * Returns the live set, or null if none was ever set.
     */
    public Set<ApplicationSignal> getAssociatedApplicationSignals() {
        return this.associatedApplicationSignals;
    }

    /**
     * Copies into a new HashSet, so duplicates under equals (same node, DID and bit range)
     * collapse, and later changes to the caller's collection are not seen.
     */
    public void setAssociatedApplicationSignals(Collection<ApplicationSignal> associatedApplicationSignals) {
        this.associatedApplicationSignals = new HashSet<ApplicationSignal>(associatedApplicationSignals);
    }

    public ApplicationSignal getSampleApplicationSignal() {
        return this.sampleApplicationSignal;
    }

    public void setSampleApplicationSignal(ApplicationSignal sampleApplicationSignal) {
        this.sampleApplicationSignal = sampleApplicationSignal;
    }

    /**
     * Formats as at least four uppercase hex digits: 26 gives "001A", and values above 0xFFFF give
     * more digits.
     */
    protected String convertIntToHex(int ID) {
        return String.format("%04X", ID);
    }

    @SuppressFBWarnings("BC_UNCONFIRMED_CAST")
    public boolean isMySignal(CommsSignal packet) {
        boolean result = false;
        CommsSignal sourceSignal = packet;
        if (packet.getType() == SignalType.PACKET) {
            PacketSignal packetSignal = (PacketSignal) packet;
            sourceSignal = packetSignal.getSourceSignal();
        }
        // A source without a subfield never matches, even if node and DID agree.
        final SubField sf = sourceSignal.getSubField();
        if (sf != null) {
            int nodeAddress = (int) sourceSignal.getNodeId();
            long lsb = sf.getLeastSigBit();
            long msb = sf.getMostSigBit();
            int name = sourceSignal.getDid().getNumber();
            int origNodeAddress = mdlItem.getNodeAddress();
            int origLsb = mdlItem.getLsb();
            int origMsb = mdlItem.getMsb();

            // All four values must agree; for example node 0x10, DID 0xF190 and bits 0..7 match
            // only an item with that node, bit range and didNumber.
            if ((nodeAddress == origNodeAddress)
                    && (lsb == origLsb)
                    && (msb == origMsb)
                    && (name == didNumber)) {
                result = true;
            }
        }
        return result;
    }

    @SuppressFBWarnings("BC_UNCONFIRMED_CAST")
    public boolean isMySignal(com.melbevan.fdt.runtime.dataAcquisition.core.data.Signal signal) {
        boolean result = false;
        if (!Common.checkFakeConnection()) {
            CommsSignal packet = (CommsSignal) signal;
            result = this.isMySignal(packet);
        }
        else {
            try {
                // getDeclaredMethod finds only methods declared on the signal's own runtime class,
                // not inherited ones; a missing method is logged and the match returns false.
                java.lang.reflect.Method methodGetNodeAddress = signal.getClass().getDeclaredMethod("getNodeAddress");
                int nodeAddress = (Integer)methodGetNodeAddress.invoke(signal);
                java.lang.reflect.Method methodGetDidId = signal.getClass().getDeclaredMethod("getDidID");
                int name = (Integer)methodGetDidId.invoke(signal);

                java.lang.reflect.Method methodGetLsb = signal.getClass().getDeclaredMethod("getLsb");
                int lsb = (Integer)methodGetLsb.invoke(signal);
                java.lang.reflect.Method methodGetMsb = signal.getClass().getDeclaredMethod("getMsb");
                int msb = (Integer)methodGetMsb.invoke(signal);
                int origNodeAddress = mdlItem.getNodeAddress();
                int origLsb = mdlItem.getLsb();
                int origMsb = mdlItem.getMsb();

                if ((nodeAddress == origNodeAddress)
                        && (lsb == origLsb)
                        && (msb == origMsb)
                        && (name == didNumber)) {
                    result = true;
                }
            }
            catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException ex)
            {
                LOG.error("isMySignal failed", ex);
            }
        }
        return result;
    }


    /**
     * Matches only MMSignal items: the DID must equal didNumber and the channel must be the item's
     * channel number or the channel derived from its probe node address.
     */
    public boolean isMyMeasurementSignal(MeasurementSignal signal) {
        boolean result = false;
        // This local shadows the field but reads the same item through the getter.
        MDLItem mdlItem = getMDLItem();
        if (mdlItem instanceof MMSignal) {
            MMSignal mmSignal = (MMSignal) mdlItem;
            int channelID = signal.getChannelConfig().getChannelID().getID();
            if (signal.getId() == getDidNumber()) {
                if (channelID == mmSignal.getChannelNumber()
                        || channelID == MeasurementHelper.getChannelFromProbeNodeAddress(mmSignal.getNodeAddress())) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Measurement signals use the channel check; other signals match only for a VCMM item whose
     * DID, read by reflection, equals didNumber.
     */
    public boolean isMyVMMSignal(com.melbevan.fdt.runtime.dataAcquisition.core.data.Signal signal) {
        boolean result = false;
        if (signal instanceof MeasurementSignal) {
            result = this.isMyMeasurementSignal((MeasurementSignal) signal);
        }
        else if (getMDLItem().isVcmm()) {
            try {
                java.lang.reflect.Method methodGetDidId = signal.getClass().getDeclaredMethod("getDidID");
                int name = (Integer)methodGetDidId.invoke(signal);
                if (name == getDidNumber()) {
                    result = true;
                }
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException ex) {
                LOG.error("isMySignal failed", ex);
            }
        }
        return result;
    }

    /**
     * Protected so that a primary signal can pass its payload to associated signals; stores the
     * payload even when it is empty or null.
     */
    protected void updateSignalInternalFromRaw( VehicleCommsSample sample, ByteCollection rawValue )
    {
       this.rawValue = rawValue;
        // Each update needs a non-null, non-empty collection; only the first byte array is used by
        // the fallback.
        if (this.rawValue != null && this.rawValue.toArray() != null && this.rawValue.getSize() > 0) {
            if (appSignalDebug) {
                LOG.trace("Raw Value: {}", rawValue.toString());
            }
            byte[] bytes = this.rawValue.getArray(0);
            if (bytes.length > 0) {
                if (converter != null) {
                    // With a converter, the decoded value is stamped with the sample's own
                    // timestamp.
                    updateValueFromConverter(sample);
                    updateTimestamp(sample.getTimestamp());
                }
                else {
                    // Without a converter only a FloatVariable is updated; any other variable type
                    // leaves both value and timestamp unchanged.
                    if (this.appVariable instanceof FloatVariable) {
                        FloatVariable floatVariable = (FloatVariable) this.appVariable;
                        double value = basicConvert(bytes);
                        floatVariable.setValue(value);
                        // timestamp taken from the local clock
                        updateTimestamp(System.nanoTime() / 1000);
                    }
                }
            }
        }
    }
    /**
     * This is the raw update API for measurement samples.
     */
    private void updateSignalInternalFromRaw( MeasurementSample sample,HighResMeasurementSample highResSample, Integer rawIntValue)
    {
        // A null raw value leaves the variable and the timestamp unchanged.
        this.rawIntValue = rawIntValue;
        if (this.rawIntValue != null) {
            if (appSignalDebug) {
                LOG.info("Raw Value : {}", rawIntValue.toString());
            }
            if (converter != null) {
                updateValueFromConverter(sample);
            }
            else {
                if (this.appVariable instanceof FloatVariable) {
                    FloatVariable floatVariable = (FloatVariable) this.appVariable;
                    // Without a converter the raw integer is copied straight into a FloatVariable;
                    // other variable types keep their old value.
                    floatVariable.setValue((this.rawIntValue).intValue());
                }
            }
            // The timestamp is set even when the variable was not updated; high-resolution samples
            // give picoseconds converted to microseconds, others use the sample timestamp
            // directly.
            double microSeconds = highResSample != null ? TimeConverter.picoSecondsToMicroSeconds(highResSample.getTimestampPicoSeconds()) : sample.getTimestamp();
            updateTimestamp(microSeconds);
        }
    }
    /**
     * updates the value from converter
     */
    private void updateValueFromConverter(DaqEvent sample) {
        try {
            Object result = null;
            // The cache is keyed by the byte collection in rawValue, so repeated identical
            // payloads skip converter.decode.
            if (this.valueCache != null) {
                result = this.valueCache.get(this.rawValue);
            }

            // A null result also means a cache miss, so a converter that returns null is called
            // again on every sample.
            if (result == null) {
                result = converter.decode(sample);
                // Results are stored only when a cache exists and rawValue is non-null.
                if (this.valueCache != null && this.rawValue != null) {
                    this.valueCache.put(this.rawValue, result);
                }
            }

            if (result instanceof Double) {
                if (this.appVariable instanceof FloatVariable) {
                    FloatVariable floatVariable = (FloatVariable) this.appVariable;
                    floatVariable.setValue((Double) result);
                }
            } else if (result instanceof String) {
                if (this.appVariable instanceof StringVariable) {
                    StringVariable stringVariable = (StringVariable) this.appVariable;
                    stringVariable.setValue((String) result);
                }
            } else if (result instanceof Integer) {
                if (this.appVariable instanceof StateVariable) {
                    StateVariable stateVariable = (StateVariable) this.appVariable;
                    stateVariable.setValue((Integer) result);
                }
            }
        } catch (DiagnosticServerException | IndexOutOfBoundsException | NullPointerException ex) {
            LOG.error("updateSignalInternalFromRaw failed", ex);
        }
    }

    /**
     * Real connections unwrap packets and delegate to the raw-bytes path; fake connections treat
     * the first byte array as UTF-8 number text.
     */
    private void updateSignalInternal(VehicleCommsSample sample, com.melbevan.fdt.runtime.dataAcquisition.core.data.Signal signal) {
        try {
            // This reads the FAKE_CONNECTION system property directly, while other methods ask
            // Common.checkFakeConnection.
            if (!Boolean.parseBoolean(SystemProperties.getProperty(SystemPropertyType.FAKE_CONNECTION))) {
                   CommsSignal sourceSignal = (CommsSignal) signal;
                  if (sourceSignal.getType() == SignalType.PACKET) {
                       PacketSignal packetSignal = (PacketSignal) sourceSignal;
                        sourceSignal = packetSignal.getSourceSignal();
                  }
                 ByteCollection rawValue = sample.getRawValue(sourceSignal);
                  this.updateSignalInternalFromRaw(sample, rawValue);
             }
               else {
                 // support simulation via normal DAQ APIs
                this.rawValue = sample.getRawValue((CommsSignal) signal);
              if (rawValue.getSize() > 0 && rawValue.getArray(0).length > 0) {

                        if (this.appVariable instanceof FloatVariable) {
                          FloatVariable floatVariable = (FloatVariable) this.appVariable;
                         // For example the bytes of "12.5" parse to 12.5 in a locale whose decimal
                         // mark is a dot; text that fails to parse logs an error and sets 0.0.
                         String sValue = new String(rawValue.getArray(0), StandardCharsets.UTF_8);
                         double dValue = 0.0;
                         try {
                             Number number = nf.parse(sValue);
                             dValue = number.doubleValue();
                         } catch (ParseException ex) {
                             LOG.error("Bad number in signal value FloatVariable", ex);
                       }
                         floatVariable.setValue(dValue);

                         }

                      else if (this.appVariable instanceof StateVariable) {
                         String sValue = new String(rawValue.getArray(0), StandardCharsets.UTF_8);
                        int iValue = 0;
                         try {
                           Number number = nf.parse(sValue);
                            // Fractions are truncated toward zero before picking a state.
                            iValue = (int) number.doubleValue();
                         } catch (ParseException ex) {
                             LOG.error("Bad number in signal value StateVariable", ex);
                       }
                         StateVariable stateVariable = (StateVariable) this.appVariable;
                         Map<?, ?> states = stateVariable.getStates();
                         // The pick order is the iteration order of the states map's key set.
                         Integer[] stateArray = states.keySet().toArray(new Integer[states.size()]);
                         // The parsed number is folded onto a state index: with 3 states, 7 gives
                         // 7 % 3 = 1 and -4 gives -1, made 1 by abs, so both select stateArray[1].
                         int pickOne = iValue % states.size();
                         pickOne = Math.abs(pickOne);
                          stateVariable.setValue(stateArray[pickOne]);
                       }
                              // timestamp taken from the local clock
              updateTimestamp(System.nanoTime() / 1000);
             }
             }
         }
           catch (IllegalArgumentException ex)
        {
              LOG.error("updateSignalInternal failed", ex);
          }
    }
    /**
     * Update signal when sample provides VehicleCommsSample
     */
    public boolean updateSignal(VehicleCommsSample sample, com.melbevan.fdt.runtime.dataAcquisition.core.data.Signal packet) {
        boolean result = this.isMySignal(packet);
        if (result) {
            this.updateSignalInternal(sample, packet);

            if (this.associatedApplicationSignals != null) {
                // On a real connection, associated signals decode this signal's raw bytes through
                // their own converters; on a fake connection each re-reads the sample itself.
                boolean useRaw = !Common.checkFakeConnection();
                for (ApplicationSignal associatedApplicationSignal : this.associatedApplicationSignals) {

                    if (useRaw) {
                        associatedApplicationSignal.updateSignalInternalFromRaw(sample,this.rawValue);
                        }
                    else {
                        associatedApplicationSignal.updateSignalInternal(sample,packet);
                    }
                }
            }
            /** Report diagnostic error if app signal receives invalid text
             *  from converter */
            if (this.appVariable instanceof StateVariable && !isPrinted) {
                StateVariable state = (StateVariable) this.appVariable;
                if (state.toString().equalsIgnoreCase("---")) {
                    isPrinted = true;
                    LOG.info("Live display is blank for this signal. Please cross check mdl2. Signal name  :" + this.getSignalId().getId() + " state: " + state + " value: " + state.getValue());
                    Exception e = new Exception("Live display Signal is blank due to Converter issue");
                    AuthorLogUtil.createAuthorErrorLogSnapshot(this.getApplication(),(this.getApplication().getTitle() + ":Live display is blank for this signal. Please cross check mdl2. Signal name  :" + this.getSignalId().getId() + " state: " + state + " value: " + state.getValue()),e);
                    AuthorLogUtil.storeApplicationError(this.getApplication(),  e, ApplicationState.DATA_ERROR, Severity.MEDIUM, ApplicationStateSubtype.MDL2);
                }
            }

        }

        return result;
    }

    /**
     * Update signal when sample provides MeasurementSample
     */
    public boolean updateSignal(MeasurementSample sample, com.melbevan.fdt.runtime.dataAcquisition.core.data.Signal packet) {
        boolean result = this.isMyVMMSignal(packet);
        if (result) {
            this.updateSignalInternal(sample,null,packet);
        }
        return result;
    }

    /**
     * Passes the wrapped measurement sample together with the high-resolution sample so the
     * picosecond timestamp is used.
     */
    public boolean updateSignal(HighResMeasurementSample sample, com.melbevan.fdt.runtime.dataAcquisition.core.data.Signal packet) {
        boolean result = this.isMyVMMSignal(packet);
        if (result) {
            this.updateSignalInternal(sample.getMeasurementSample(),sample,packet);
        }
        return result;
    }

    /**
     * Real connections cast to MeasurementSignal and delegate to the raw-integer path; fake
     * connections turn the integer into text and reuse the simulation parsing.
     */
    private void updateSignalInternal( MeasurementSample sample, HighResMeasurementSample highResSample,com.melbevan.fdt.runtime.dataAcquisition.core.data.Signal signal) {
        try {
            if (!Common.checkFakeConnection()) {
                rawIntValue = sample.getRawValue((MeasurementSignal) signal);
                this.updateSignalInternalFromRaw(sample, highResSample, rawIntValue);
            }
            else {
                // support simulation via normal DAQ APIs
                 this.rawIntValue = sample.getRawValue(signal);
                if (this.rawIntValue != null) {

                    if (this.appVariable instanceof FloatVariable) {
                        FloatVariable floatVariable = (FloatVariable) this.appVariable;
                        // The integer's decimal text normally parses back to the same number, so
                        // the FloatVariable receives the raw integer as a double.
                        String sValue = String.valueOf(this.rawIntValue);
                         double dValue = 0.0;
                          try {
                             Number number = nf.parse(sValue);
                           dValue = number.doubleValue();
                         } catch (ParseException ex) {
                              LOG.error("Bad number in signal value FloatVariable", ex);
                         }
                          floatVariable.setValue(dValue);

                       }

                     else if (this.appVariable instanceof StateVariable) {
                        String sValue = String.valueOf(this.rawIntValue);
                       int iValue = 0;
                           try {
                             Number number = nf.parse(sValue);
                             iValue = (int) number.doubleValue();
                      } catch (ParseException ex) {
                          LOG.error("Bad number in signal value StateVariable", ex);
                        }
                        StateVariable stateVariable = (StateVariable) this.appVariable;
                         Map<?, ?> states = stateVariable.getStates();
                           Integer[] stateArray = states.keySet().toArray(new Integer[states.size()]);
                          // Same folding as the comms simulation: the absolute remainder of the
                          // value by the state count indexes the key set.
                          int pickOne = iValue % states.size();
                            pickOne = Math.abs(pickOne);
                           stateVariable.setValue(stateArray[pickOne]);
                         }

                    // timestamp taken from the local clock
                     updateTimestamp(System.nanoTime() / 1000);
                  }
            }
        }
         catch (IllegalArgumentException ex)
        {
            LOG.error("updateSignalInternal failed", ex);
         }
    }

    /**
     * Sets the literal units cache and the user units cache to the same string, so getUserUnits()
     * and getLiteralFormatUnits() then skip their lookups.
     */
    public void setCachedLiteralUnitsString(String cachedLiteralUnitsString){
	cachedUserUnitsString = cachedLiteralUnitsString;
	this.cachedLiteralUnitsString = cachedLiteralUnitsString;
    }
    public void updateTimestamp(double timeStampMicrosSeconds) {
        this.timestampMicroSeconds = timeStampMicrosSeconds;
    }

    /**
     * Combines the bytes big-endian into an int: {0x01, 0x02} gives 0x0102 = 258; in a four-byte
     * array a first byte of 0x80 or more gives a negative value.
     */
    protected double basicConvert( byte[] bytes )
    {
        int result = 0;

        for (int i = 0; i < bytes.length; ++i)
        {
            int shift = (bytes.length - i - 1) * Byte.SIZE;

            result |= (bytes[i] & 0xff) << shift;
        }

        return result;
    }

    public String getAcronym() {
        return mdlItem.getSignalId();
    }

    /**
     * Reads the MDL item's name each call and formats it like the variable name, e.g. "F190".
     */
    public String getDID() {
        return convertIntToHex(mdlItem.getName());
    }

    public ByteCollection getRawValue() {
        return rawValue;
    }

    public void setRawValue(ByteCollection rawValue) {
        this.rawValue = rawValue;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + didNumber;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison, so a subclass instance never equals a plain ApplicationSignal
        // with the same identity values.
        if (getClass() != obj.getClass()) {
            return false;
        }
        return compareObjectValue(obj);
    }

    /**
     * Equality needs the same node address, DID number and LSB/MSB; the converter, variable and
     * selection state are ignored.
     */
    private boolean compareObjectValue(Object obj) {
        ApplicationSignal other = (ApplicationSignal) obj;
        if ((getNodeAddress() == other.getNodeAddress())
                && (didNumber == other.didNumber)
                && (getLsb() == other.getLsb())
                && (getMsb() == other.getMsb())) {
            return true;
        }
        return false;
    }

    public CommsSignal getMyCommsSignal() {
        return this.myCommsSignal;
    }

    @Deprecated
    public long getCurrentTimeMicroSeconds() {
        return this.getTimestampMicroSeconds();
    }
    
    /**
     * Disabling drops the cache, and enabling again creates a new empty one with the given
     * capacity, discarding earlier entries.
     */
    public void setValueCacheEnabled( final boolean enable, final int capacity )
    {
        this.valueCache = enable ? new ApplicationSignalValueCache(capacity) : null;
    }

    /**
     * The first call checks for the exact, case-sensitive value USE_NATIVE_UNITS in the
     * DATALOGGER_ALGORITHM parameter; later calls return the cached answer.
     */
    public Boolean useNativeUnits() {
        if (cachedUseNativeUnits == null) {
            String conversion = this.mdlItem.getParameterStringValue("DATALOGGER_ALGORITHM");
            if (conversion != null && conversion.equals("USE_NATIVE_UNITS")) {
                cachedUseNativeUnits = true;
            } else {
                cachedUseNativeUnits = false;
            }
        }
        return cachedUseNativeUnits;
    }
}
