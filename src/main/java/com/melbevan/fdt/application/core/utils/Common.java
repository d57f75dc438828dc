package com.melbevan.fdt.application.core.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melbevan.etis.runtime.apps.otx.utils.types.GuardedValue;
import com.melbevan.etis.runtime.apps.otx.utils.types.hmi.ScreenVariable;
import com.melbevan.etis.runtime.mdx.DidType;
import com.melbevan.etis.runtime.mdx.NumericRanges;
import com.melbevan.etis.runtime.mdx.SubField;
import com.melbevan.etis.runtime.mdx.TransmissionModeSupported;
import com.melbevan.etis.runtime.mdx.Units;
import com.melbevan.etis.runtime.mdx.resolver.MdxResolutionException;
import com.melbevan.etis.runtime.services.common.exceptions.DiagnosticServerException;
import com.melbevan.etis.runtime.services.common.exceptions.FordEtisRuntimeException;
import com.melbevan.etis.runtime.services.ui.UIPlugin;
import com.melbevan.etis.runtime.services.ui.screens.ScreenManagerService;
import com.melbevan.etis.runtime.services.vehicle.comms.core.impl.data.DataTypeConverter;
import com.melbevan.etis.runtime.utils.io.ByteCollection;
import com.melbevan.etis.util.ValidationUtils;
import com.melbevan.etis.vehicle.manufacturer.VehicleManufacturer;
import com.melbevan.fdsp.quantity.unitspec.Unit;
import com.melbevan.fdt.application.core.comms.CommsServicesReadPCM;
import com.melbevan.fdt.application.core.hookup.Hookup;
import com.melbevan.fdt.application.core.hookup.HookupEvent;
import com.melbevan.fdt.application.core.hookup.HookupListener;
import com.melbevan.fdt.application.core.hookup.KeyStateManagerPopupHookup;
import com.melbevan.fdt.application.core.iocontrol.ModuleSFDSecurityManager;
import com.melbevan.fdt.comms.Comms;
import com.melbevan.fdt.comms.exceptions.FdtCommsException;
import com.melbevan.fdt.comms.measurement.MeasurementHelper;
import com.melbevan.fdt.hmi.core.application.AuthorLogUtil;
import com.melbevan.fdt.hmi.core.application.HmiComplexToolApplication;
import com.melbevan.fdt.hmi.core.commands.CommandHelper;
import com.melbevan.fdt.hmi.core.translation.Translator;
import com.melbevan.fdt.hmi.core.vehicle.GetCurrentVehicle;
import com.melbevan.fdt.hmi.core.widgets.DisplayUtils;
import com.melbevan.fdt.hmi.host.moduletoolbox.ModuleInfoData;
import com.melbevan.fdt.hmi.host.moduletoolbox.ToolboxDataSet;
import com.melbevan.fdt.hmi.host.moduletoolbox.ToolboxUtils;
import com.melbevan.fdt.hmi.host.popups.ReportAProblemPopup;
import com.melbevan.fdt.hmi.host.popups.SimplePopup;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.CommsSignal;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.Converter;
import com.melbevan.otx.api.complextool.command.GetModuleCommands;
import com.melbevan.otx.api.complextool.command.GetModuleSignals;
import com.melbevan.otx.api.complextool.command.GetSignal;
import com.melbevan.otx.api.complextool.exceptions.ComplexToolDataException;
import com.melbevan.otx.api.complextool.exceptions.ComplexToolException;
import com.melbevan.otx.command.invoker.CommandInvoker;
import com.melbevan.otx.command.invoker.CommandInvokerException;
import com.melbevan.otx.services.application.command.GetBatonOwner;
import com.melbevan.otx.services.application.model.Application;
import com.melbevan.otx.services.application.model.BatonOwner;
import com.melbevan.otx.services.deviceconnection.command.CheckVciConnection;
import com.melbevan.otx.services.deviceconnection.exception.DeviceConnectionException;
import com.melbevan.otx.services.manager.ServiceManagerFactory;
import com.melbevan.otx.services.manager.exception.ServiceManagerNotFoundException;
import com.melbevan.otx.services.manager.exception.ServiceNotAvailableException;
import com.melbevan.otx.services.mdx.MdxHelper;
import com.melbevan.otx.services.mdx.MdxServiceException;
import com.melbevan.otx.services.mdx.command.GetMdxHelper;
import com.melbevan.otx.services.mdx.command.GetVcmmMdxHelper;
import com.melbevan.otx.services.system.ConnectivityMode;
import com.melbevan.otx.services.system.SystemProperties;
import com.melbevan.otx.services.system.SystemPropertyType;
import com.melbevan.otx.services.system.command.GetConnectivityMode;
import com.melbevan.otx.services.unit.command.GetEquivalentUserUnit;
import com.melbevan.otx.services.user.command.GetUserSettings;
import com.melbevan.otx.services.user.command.SaveUserSettings;
import com.melbevan.otx.services.user.config.SignalId;
import com.melbevan.otx.services.user.config.ToolFontSettings;
import com.melbevan.otx.services.user.config.UserSettings;
import com.melbevan.otx.services.vehicle.model.MDLItem;
import com.melbevan.otx.services.vehicle.model.Module;
import com.melbevan.otx.services.vehicle.model.Signal;
import com.melbevan.service.application.model.ApplicationState;
import com.melbevan.service.application.model.ApplicationStateSubtype;
import com.melbevan.service.application.model.Severity;
import com.melbevan.service.vehicle.topology.node.NetworkType;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class Common has commonly used methods of OTX services for IO Control.
 *
 */
@SuppressFBWarnings(value = "LI_LAZY_INIT_STATIC")
public class Common {


    private static final Logger LOG = LoggerFactory.getLogger (Common.class);
    
    private static final String LOG_TIMINGS = "log.timings";

    private static final String UNABLE_TO_RETRIEVE_MDX = "Unable to retrieve signal MDX";
    private static final String COMMS_EXCEPTION = "Failed to create comms signal from complex tool signal";
    /**
     * Holds MDX helpers under three key forms: the bare node address (deprecated getMDXHelper),
     * "address_applicationUid" (getMDXHelper with an application), and module acronym
     * (populateMdxHelpers). Null values are stored as well.
     */
    private static HashMap<String, MdxHelper>mdxHelperCache=new HashMap<String, MdxHelper>();
    /**
     * Only non-null signals are stored, so a cached value is never null. A signal that could not
     * be found is requested again on every call. Nothing in this class removes entries.
     */
    private static HashMap<SignalId, Signal> appSignalsCache = new HashMap<SignalId, Signal>();
    private ScreenManagerService screenManagerService;
    private static final String NO_UI_EXCEPTION_MESSAGE = "No User Interface service registered -> unable to continue.";
	private static final String DATALOGGER_SIGNAL_TYPE = "DATALOGGER_SIGNAL_TYPE";
    private boolean test = false;
    private boolean popupContinue = false;
	private static Map<String, String> moduleDidList = new HashMap<>();
	private static Comms commsService;
	private static List<Module> moduleList = new ArrayList<>();
	public static final String DL_TOOL_GNUM = "G1823197";
	private static boolean fastTrack = false;
	private static final int DEFAULT_PCM_NODE_ADDRESS = 2016;
	private static NodeToSFDAddress nodeToSfdAddress = null;

    
    /**
     * Gets the Comms Service for commService object
     *
     * @return returns the singleton comms service object.
     */
    public static synchronized Comms getCommsService() {
        // The service is looked up lazily under the class lock. A failed lookup is logged and
        // returns null, and because null is not stored, the next call tries again.
        if (commsService == null) {
            try {
                commsService = ServiceManagerFactory.getInstance().getServiceManager().getService(Comms.class);
            } catch (ServiceNotAvailableException | ServiceManagerNotFoundException e) {
                LOG.error("getCommsService failed", e);
            }
        }
        return commsService;
    }
    
    /**
     * Gets the Module TXRX Did List map
     *
     * @return returns signal type String -> TXRX Did Number
     */
    public static Map<String, String> getModuleDidList() {
		// This returns the shared map itself, so changes made by callers are seen by every user,
		// and clearModuleDidList empties it for all of them.
		return moduleDidList;
	}

    /**
     * Stores user font settings.
     *
     * @param fontSize the font size
     */
    public static void storeUserFontSettings(int fontSize) {
        boolean fontSizeExists = false;
        CommandInvoker commandInvoker =  CommandHelper.getCommandInvoker();
        UserSettings savedUserSettings = commandInvoker.invoke(new GetUserSettings());
        // Check if Settings exists for current Tool
        List<ToolFontSettings> fontSettings = savedUserSettings.getUISettings().getFontSize();
        for (ToolFontSettings toolFontSettings : fontSettings) {
            BatonOwner batonOwner = commandInvoker.invoke(new GetBatonOwner());
            if (toolFontSettings.getToolName().equals(batonOwner.getApplication().getTitle())) {
                toolFontSettings.setSize(fontSize);
                fontSizeExists = true;
                break;
            }
        }
        // The isEmpty test is covered by !fontSizeExists, because an empty list can never set the
        // flag.
        if (savedUserSettings.getUISettings().getFontSize().isEmpty() || !fontSizeExists) {
            ToolFontSettings toolFontSettings = new ToolFontSettings();
            toolFontSettings.setToolName(commandInvoker.invoke(new GetBatonOwner()).getApplication().getTitle());
            toolFontSettings.setSize(fontSize);
            savedUserSettings.getUISettings().getFontSize().add(toolFontSettings);
        }
        commandInvoker.invoke(new SaveUserSettings(savedUserSettings));
    }

    /**
     * Gets the user font settings.
     *
     * @return the user font settings
     */
    public static int getUserFontSettings() {
        // 0 is returned when the current tool has no stored size.
        int fontSize=0;
        CommandInvoker commandInvoker =  CommandHelper.getCommandInvoker();
        UserSettings savedUserSettings = commandInvoker.invoke(new GetUserSettings());
        List<ToolFontSettings> fontSettings = savedUserSettings.getUISettings().getFontSize();
        for (ToolFontSettings toolFontSettings : fontSettings) {
            BatonOwner batonOwner = commandInvoker.invoke(new GetBatonOwner());
            if (toolFontSettings.getToolName().equals(batonOwner.getApplication().getTitle())) {
                fontSize = toolFontSettings.getSize();
                break;
            }
        }
        return fontSize;
    }


    /**
     * Populate mdx helpers. This is used to collect the MDX file names from 
     * different nodes to auto populate the respective MDX Names on the popup
     */
    public static void populateMdxHelpers(Application app) {
        Map<String, String>mdxFileReferences =new HashMap();
        for(Module moduleItem: moduleList){
        	// Entries are cached under the module acronym, in the same map that getMDXHelper fills
        	// by address, while getMDXHelper caches its own entry under its address key. A module
        	// added more than once just overwrites its own entry.
        	mdxHelperCache.put(moduleItem.getAcronym(), Common.getMDXHelper(moduleItem.getNodeAddress(), app));
        }
        if (!mdxHelperCache.isEmpty()) {
            for (Module moduleItem : moduleList) {
                // Modules with no resolvable helper are reported with an empty string, so every
                // module in moduleList gets an entry in the popup map.
                mdxFileReferences.put(moduleItem.getAcronym(), mdxHelperCache.get(moduleItem.getAcronym()) != null
                        ? mdxHelperCache.get(moduleItem.getAcronym()).getProcUID() : "");
            }
        }
        LOG.info("Setting {} mdx files refs to popup", mdxFileReferences.size());
        ReportAProblemPopup.setMdxFilesReferences(mdxFileReferences);
    }
    
    
    /**
     * Clear module did list.
     */
    public static void clearModuleDidList(){
    	moduleDidList.clear();
    }

    
    /**
     * Check if the Module TXRX Did list hashmap is empty.
     *
     * @return true, if empty or false if not empty.
     */
    public static boolean checkHashMapEmpty(){
    	return moduleDidList.isEmpty();
    }

    /**
     * Checks if is test.
     *
     * @return true, if is test
     */
    public boolean isTest() {
        return test;
    }

    /**
     * Sets the test.
     *
     * @param test the new test
     */
    public void setTest(boolean test) {
        this.test = test;
    }

    /**
     * Clear mdx helper cache.
     */
    public static void clearMdxHelperCache() {
        mdxHelperCache.clear();
    }
    
    /**
     * Reset comms service pcm node address
     */
    public static void resetCommsServicePcmNodeAddress() {
        LOG.info("Resetting PCM node address");
        CommsServicesReadPCM.setKeystateNodeAddr(DEFAULT_PCM_NODE_ADDRESS);
    }
    
    /**
     * Run executors.
     *
     * @param numberOfExecutors the number of executors
     * @param screenVar the screen var
     * @param guardVal the guard val
     * @throws InterruptedException the interrupted exception
     */
    public void runLatchParallelExecutor(final int numberOfExecutors,
            final ScreenVariable screenVar, final GuardedValue<?>... guardVal)
            throws InterruptedException {
        final LatchParallelExecutor latchExecutor = new LatchParallelExecutor(
                numberOfExecutors);

        // In test mode the latch is counted down here once per executor, the same count passed to
        // the constructor, before the executors are closed.
        latchExecutor.runExecutors(screenVar, guardVal);
        if (test) {
            CountDownLatch latch = latchExecutor.getLatch();
            for (int itr = 0; itr < numberOfExecutors; itr++) {
                latch.countDown();
            }
        }
        latchExecutor.closeExecutors();
    }

    /**
     * Gets the screen manager.
     *
     * @return the screen manager
     * @throws FordEtisRuntimeException the ford etis runtime exception
     * @throws ServiceNotAvailableException the service not available exception
     */
    public ScreenManagerService getScreenManager() throws FordEtisRuntimeException,
            ServiceNotAvailableException {
        // The screen manager is cached per instance. When the UI plugin has none, nothing is
        // cached and the exception is thrown on every call until one is registered.
        if (screenManagerService == null) {
            screenManagerService = UIPlugin.getDefault().getScreenManagerService();

            if (screenManagerService == null) {
                throw new FordEtisRuntimeException(NO_UI_EXCEPTION_MESSAGE);
            }
        }

        return screenManagerService;
    }
    /**
     * Print signal mdx details.
     *
     * @param signal the signal
     * @param application
     * @return the string
     * @throws MdxResolutionException the mdx resolution exception
     */
    public String printSignalMDX(Signal signal, Application application) throws MdxResolutionException { // NOSONAR

        MdxHelper mdx = getMDXHelper(signal.getNodeAddress(), application);
        String title = "";
         
        String algorithm = "";
        String quantityType = "";
        long byteSize = 0;
        String units = "";
        String didType = "";
        String dataType = "";
        
 
                // Without a helper the result still has the same shape, with BYTE_SIZE '0' and
                // empty fields. title, algorithm and quantityType are always empty here.
                if (mdx != null) {
                    // Each getter below resolves the helper again, and those calls are answered
                    // from mdxHelperCache.
                    byteSize = getSignalMdxDidSize(signal, application);
                    units = getMdxUnitsLiteral(signal, application);
                    if (getSignalMdxDidType(signal, application) != null) {
                        didType = getSignalMdxDidType(signal, application).getLiteral() ;
                    }
                    if(getSignalMdxDidType(signal, application) != null) {
                        dataType = getSignalMdxDidType(signal, application).getLiteral();
                    }
                }
                 return  "SignalMDX{BYTE_SIZE='" + byteSize + '\'' +
                ", title='" + title + '\'' +
                ", UNITS='" + units + '\'' +
                ", DID_TYPE=" + didType +
                ", DATA_TYPE=" + dataType +
                ", ALGORITHM=" + algorithm +
                ", QUANTITY_TYPE=" + quantityType +
                '}';
    }

    /**
     * Print signal mdx details.
     *
     * @param signal the signal
     * @return the string
     * @throws MdxResolutionException the mdx resolution exception
     */
    @Deprecated
    public String printSignalMDX(Signal signal) throws MdxResolutionException { // NOSONAR

        MdxHelper mdx = Common.getMDXHelper(signal.getNodeAddress());
        String title = "";
        String algorithm = "";
        String quantityType = "";
        long byteSize = 0;
        String units = "";
        String didType = "";
        String dataType = "";
        

        
        
                if (mdx != null) {
                    byteSize = getSignalMdxDidSize(signal);
                    units = Common.getMdxUnitsLiteral(signal);
                    if (getSignalMdxDidType(signal) != null) {
                        didType = getSignalMdxDidType(signal).getLiteral() ;
                    }
                    if(getSignalMdxDidType(signal) != null) {
                        dataType = getSignalMdxDidType(signal).getLiteral();
                    }
                }
                 return  "SignalMDX{BYTE_SIZE='" + byteSize + '\'' +
                ", title='" + title + '\'' +
                ", UNITS='" + units + '\'' +
                ", DID_TYPE=" + didType +
                ", DATA_TYPE=" + dataType +
                ", ALGORITHM=" + algorithm +
                ", QUANTITY_TYPE=" + quantityType +
                '}';
    }
    
    /**
     * Simple Logging method that log the time taken to run an operation
     * in milli-seconds. The logging will only happen if the property 
     * log.timings is set to true.
     * 
     * @param startTime - the time when the logging should start
     * @param operation - The name of the operation that has taken time
     * @return logString - The String that is logged which could be empty
     */
    public static String logTimings(long startTime, String operation){
        String logString = "";
        // The property is read on each call, so timing logs can be turned on or off at runtime.
        // For example, with startTime 1000 and now 1250, the logged text ends in ":: 250". An
        // empty string means logging is off.
        if(Boolean.parseBoolean(System.getProperty(LOG_TIMINGS, "false"))){
            long endTime = System.currentTimeMillis();
            long totalTime = endTime - startTime;      
            logString = "Time taken for the operation "+ (null == operation ? "" : operation) +" is :: "+totalTime;	
            LOG.info(logString);
            return logString;
        }
        return logString;
    }

    /**
     * Check the module if it is Read Write Signal
     * @param moduleItem - The module item which needs to be checked
     */
	public static boolean isReadSignal(MDLItem moduleItem) {
		// Items without a DATALOGGER_SIGNAL_TYPE parameter count as read signals.
		boolean isReadSignal=true;
		if(moduleItem.getParameter(DATALOGGER_SIGNAL_TYPE)!=null)
		{
            // The prefix test ignores case and uses Locale.US so that uppercasing does not depend
            // on the default locale. For example, "read_write" gives true and "WRITE" gives false.
            isReadSignal= moduleItem.getParameter(DATALOGGER_SIGNAL_TYPE).getValue().toUpperCase(Locale.US).startsWith("READ");
		}
		return isReadSignal;
	}
	
    /**
     * Generate recording filename.
     *
     * @return the string
     */
    public static String generateRecordingFilename(String filenamePrefix) {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. The
        // suffix is 15 characters in local time with one-second resolution, so two calls in the
        // same second give the same name.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss"); // NOSONAR
        Date date = new Date();

        return filenamePrefix + String.format("%s", dateFormat.format(date));
    }
    /**
     * Get unit literal  with the OTX MDX option  to get the Unit related  Literal value
     * @param moduleMdl
     * @return unit
     */
    public static String getMdxUnitsLiteral(MDLItem moduleMdl,Application application) {
        String mdxUnits = " ";
        // First see if MDL has UNITS_RAW
        final String unitsRaw = moduleMdl.getParameterStringValue("UNITS_RAW");
        // A non-empty UNITS_RAW wins over the MDX. The MDX literal is used only when it is not
        // "Undefined / Not Used" (ignoring case). Otherwise a single space is returned, not an
        // empty string.
        if (unitsRaw != null && !unitsRaw.equals("")) {
            mdxUnits = unitsRaw;
        } else {
            // First use MDL UNITS_GROUP tag and remaining details from MDX
            final Units unitToTranslate = getUnits(moduleMdl, application);
            if (unitToTranslate != null && !unitToTranslate.getLiteral().equalsIgnoreCase("Undefined / Not Used"
            		)){
                mdxUnits = unitToTranslate.getLiteral();
            }
       }

        return mdxUnits;
    }
    
    /**
     * Get unit literal.
     * @param moduleMdl
     * @return unit
     */
    @Deprecated
    public static String getMdxUnitsLiteral(MDLItem moduleMdl) {
        String mdxUnits = " ";
        // First see if MDL has UNITS_RAW
        final String unitsRaw = moduleMdl.getParameterStringValue("UNITS_RAW");
        if (unitsRaw != null && !unitsRaw.isEmpty()) {
            mdxUnits = unitsRaw;
        } else {
            // First use MDL UNITS_GROUP tag and remaining details from MDX
            final Units unitToTranslate = getUnits(moduleMdl, null);
            if (unitToTranslate != null && !unitToTranslate.getLiteral().equalsIgnoreCase("Undefined / Not Used")){
                mdxUnits = unitToTranslate.getLiteral();
            }
       }

        return mdxUnits;
    }
    
    /**
     * Gets the unit string.
     *
     * @param moduleMdl the module mdl
     * @return the unit string
     */
    @Deprecated
    public static String getMdxUnitsString(MDLItem moduleMdl) {
        String mdxUnits = " ";
        // get the UNITS_GROUP for translation
        final String unitsGroup = moduleMdl.getParameterStringValue("UNITS_GROUP");
        // A non-empty UNITS_GROUP is shown through its translation key. For example, group "Speed"
        // is looked up as "fdrs.unit.group.Speed". Otherwise the MDX unit name is used unless it
        // is "Undefined".
        if (unitsGroup != null && !unitsGroup.equals("")) {
            // use the UNITS_GROUP value to lookup the display value
            mdxUnits = Translator.getMessage("fdrs.unit.group." + unitsGroup);
        } else {
            // use the MDX values to lookup the display value
            final Units unitToTranslate = getUnits(moduleMdl, null);
            if (unitToTranslate != null && !unitToTranslate.getName().equalsIgnoreCase("Undefined")){
                mdxUnits = unitToTranslate.getName();
            }
        }

        return mdxUnits;
    }

    /**
     * Get unit description from the OTX MDX
     *
     * @param moduleMdl the module mdl
     * @param application
     * @return the unit string description
     */
    public static String getMdxUnitsString(MDLItem moduleMdl, Application application) {
        String mdxUnits = " ";
        // get the UNITS_GROUP for translation
        final String unitsGroup = moduleMdl.getParameterStringValue("UNITS_GROUP");
        // Same precedence as the deprecated overload, but the MDX lookup is scoped to the
        // application.
        if (unitsGroup != null && !unitsGroup.equals("")) {
            // use the UNITS_GROUP value to lookup the display value
            mdxUnits = Translator.getMessage("fdrs.unit.group." + unitsGroup);
        } else {
            // use the MDX values to lookup the display value
            final Units unitToTranslate = getUnits(moduleMdl, application);
            if (unitToTranslate != null && !unitToTranslate.getName().equalsIgnoreCase("Undefined")){
                mdxUnits = unitToTranslate.getName();
            }
        }

        return mdxUnits;
    }
    /**
     * Gets the user units string.
     *
     * @param moduleMdl the module mdl
     * @return the user units string
     */
    @Deprecated
    public static String getUserUnitsString(MDLItem moduleMdl) {

        final String unitsGroup = moduleMdl.getParameterStringValue("UNITS_GROUP");
        // Acceleration skips unit conversion and returns UNITS_RAW unchanged, which can be null.
        if (unitsGroup != null && unitsGroup.equals("Acceleration")) {
            return moduleMdl.getParameterStringValue("UNITS_RAW");
        }

        String userUnitsString = " ";
        final Unit userUnit = getUserUnit(moduleMdl);

        if (userUnit != null) {
            userUnitsString = userUnit.getDisplayName();
        }

        if (userUnitsString.contains("Undefined")) {
            userUnitsString = getMdxUnitsLiteral(moduleMdl, null);
        }

        return userUnitsString;
    }

    /**
     * Gets the user units string using OTX MDX.
     *
     * @param item the item from tree
     * @return the user units string
     * @param application
     */
    public static String getUserUnitsString(MDLItem item , Application application) {

        final String unitsGroup = item.getParameterStringValue("UNITS_GROUP");
        // Acceleration skips unit conversion and returns UNITS_RAW unchanged, which can be null.
        // Any user unit whose display name contains "Undefined" (case-sensitive) falls back to the
        // MDX literal.
        if (unitsGroup != null && unitsGroup.equals("Acceleration")) {
            return item.getParameterStringValue("UNITS_RAW");
        }

        String userUnitsString = " ";
        final Unit userUnit = getUserUnit(item, application);

        if (userUnit != null) {
            userUnitsString = userUnit.getDisplayName();
        }

        if (userUnitsString.contains("Undefined")) {
            userUnitsString = getMdxUnitsLiteral(item, application);
        }

        return userUnitsString;
    }

    /**
     * Gets the user units string MDL 2.0. used to display units for signals and parameters.
     *
     * @param moduleMdl the module mdl
     * @param mdxUnit the MDX unit
     * @return the user units string mdl2
     */
    public static String getUserUnitsStringMDL2(MDLItem moduleMdl, Units mdxUnit) {

        String userUnitsString = " ";
        String unit = "";

        // Fallback order: Acceleration's UNITS_RAW as is, then the user-equivalent of mdxUnit,
        // then a non-empty UNITS_RAW, then mdxUnit's literal unless it is "Undefined / Not Used".
        // The default is a single space.
        final String unitsGroup = moduleMdl.getParameterStringValue("UNITS_GROUP");
        if (unitsGroup != null && unitsGroup.equals("Acceleration")) {
            unit =  moduleMdl.getParameterStringValue("UNITS_RAW");
            return unit;
        } else {

            Unit userUnit = null;
            if (mdxUnit != null) {
            	// With no MDX unit there is nothing to convert, so the result falls through to the
            	// "Undefined" handling only if a user unit was found.
            	userUnit = CommandUtil.invokeCommand(new GetEquivalentUserUnit(mdxUnit));
            }

            if (userUnit != null) {
                userUnitsString = userUnit.getDisplayName();
            }

            if (userUnitsString.contains("Undefined")) {
            	 unit =  moduleMdl.getParameterStringValue("UNITS_RAW");
                 if (unit != null && !unit.equals("")) {
                     userUnitsString = unit;
                 } else {

                     final Units unitToTranslate = mdxUnit;
                     if (unitToTranslate != null && !unitToTranslate.getLiteral().equalsIgnoreCase("Undefined / Not Used")){
                         userUnitsString = unitToTranslate.getLiteral();
                     }
                }

            }
        }

        return userUnitsString;
    }

	/**
	 * Gets the users units.
	 *
	 * @param moduleMdl the module mdl
	 * @return the user unit
	 */
    @Deprecated
	public static Unit getUserUnit(MDLItem moduleMdl) {
	    final Units unitToTranslate = getUnits(moduleMdl, null);
	    Unit userUnit = null;

	    if (unitToTranslate != null){
	        userUnit = CommandUtil.invokeCommand(new GetEquivalentUserUnit(unitToTranslate));
	    }

	    return userUnit;
	}

    /**
     * Gets the users units.
     *
     * @param item the item from the tree
     * @param application
     * @return the user unit
     */
    public static Unit getUserUnit(MDLItem item , Application application) {
        final Units unitToTranslate = getUnits(item, application);
        Unit userUnit = null;

        if (unitToTranslate != null){
            userUnit = CommandUtil.invokeCommand(new GetEquivalentUserUnit(unitToTranslate));
        }

        return userUnit;
    }

	/**
	 * Gets the unit.
	 *
	 * @param moduleMdl the module mdl
	 * @param application
	 * @return the units
	 */
	private static Units getUnits(MDLItem moduleMdl, Application application) {
	    Units unitToTranslate = null;

        final String unitsGroup = moduleMdl.getParameterStringValue("UNITS_GROUP");
        // For Acceleration, the unit is parsed from UNITS_RAW text without consulting the MDX.
        // When UNITS_RAW is absent, the MDX lookup below is used instead.
        if (unitsGroup != null && unitsGroup.equals("Acceleration")) {
        	String unitsRaw = moduleMdl.getParameterStringValue("UNITS_RAW");
        	if (unitsRaw != null){
                unitToTranslate = new UnitsConverter(unitsRaw).getMdxUnit();
                return unitToTranslate;
        	}
        }
	    final MdxHelper moduleMDX = Common.getMDXHelper(moduleMdl.getNodeAddress(), application);

            if (moduleMDX != null) {
                try {
                    // The MDX unit is resolved by signal name together with its LSB and MSB. A
                    // resolution failure is logged and gives null.
                    unitToTranslate = moduleMDX.getMdxUnits(moduleMdl.getName(),
                            moduleMdl.getLsb(), moduleMdl.getMsb());
                } catch (final MdxResolutionException e) {
                    LOG.error(UNABLE_TO_RETRIEVE_MDX, e.getMessage());
                }
            }
        return unitToTranslate;
    }

	/**
	 * Gets the MDX helper, cached by node address.
	 *
	 * @param nodeAddress the node address
	 * @return the mDX helper
	 */
	@Deprecated
	public static MdxHelper getMDXHelper(int nodeAddress) {
        MdxHelper mdxHelper = null;
        String key = Integer.toString(nodeAddress);
        // containsKey is checked rather than the value, so a null stored after a failed lookup is
        // returned as-is and the lookup is not retried until clearMdxHelperCache runs.
        if (mdxHelperCache.containsKey(key)) {
            mdxHelper = mdxHelperCache.get(key);
            return mdxHelper;
        } else {
            CommandInvoker commandInvoker = CommandHelper.getCommandInvoker();
            try {

                if (commandInvoker != null) {
                    mdxHelper = commandInvoker.invoke(new GetMdxHelper(nodeAddress));
                }
            } catch (CommandInvokerException e) {
                LOG.error("Unable to get MDX Helper", e);
            } catch (MdxServiceException e) {
                LOG.error(UNABLE_TO_RETRIEVE_MDX, e);
            }
            mdxHelperCache.put(key, mdxHelper);
            return mdxHelper;
        }

    }
    
    /**
     * Gets the MDX helper for the node address and application, cached per pair.
     */
    public static MdxHelper getMDXHelper(int nodeAddress, Application application) {
        MdxHelper mdxHelper = null;
        // The key is the node address, an underscore and the application UID, for example "1824_A"
        // for node 1824 and UID "A", or "1824_" when no application is given. The deprecated
        // overload shares this map but uses the bare address as its key, so the two overloads
        // never return each other's entries.
        final String mdxKey = nodeAddress + "_"+ (application!=null?application.getUid(): "");
        mdxHelper = mdxHelperCache.get(mdxKey);
        // A null lookup triggers a new fetch. Because of this, a node whose helper could not be
        // resolved is retried on every call, even though the null result is stored below.
        if (mdxHelper == null) {
        CommandInvoker commandInvoker = CommandHelper.getCommandInvoker();

        if (commandInvoker != null) {
            try {
                // Probe nodes get their helper from GetVcmmMdxHelper rather than from the
                // per-node, per-application lookup.
                if (MeasurementHelper.isProbeNode(nodeAddress)) {
                    mdxHelper = commandInvoker.invoke(new GetVcmmMdxHelper());
                } else {
                    mdxHelper = commandInvoker.invoke(new GetMdxHelper(nodeAddress, application));
                }
            } catch (final CommandInvokerException | MdxServiceException e) {
                LOG.error(e + "");
            } catch (RuntimeException e) { 
            	LOG.error(e + "");
            }
        }
        mdxHelperCache.put(mdxKey, mdxHelper);
        }

        return mdxHelper;
    }
	
	/**
	 * Gets the signal mdx did size.
	 *
	 * @param signal the signal
	 * @return the signal mdx did size
	 */
    public static long getSignalMdxDidSize(Signal signal, Application application) {
	    // 0 is returned both when no helper exists and when resolution fails, so callers cannot
	    // tell these apart from a real size of 0.
	    long signalMdxDidSize = 0;
        final MdxHelper mdxHelper = getMDXHelper(signal.getNodeAddress(),application);

		if (mdxHelper != null) {
		    try {
		        signalMdxDidSize = mdxHelper.getDidSize(signal.getName());
            } catch (MdxResolutionException e) {
                LOG.error(UNABLE_TO_RETRIEVE_MDX, e);
            }
	    }
		return signalMdxDidSize;
	}
    
    /**
     * Gets the signal mdx did size.
     *
     * @param signal the signal
     */
    @Deprecated
    public static long getSignalMdxDidSize(Signal signal) {
        long signalMdxDidSize = 0;
        final MdxHelper mdxHelper = Common.getMDXHelper(signal.getNodeAddress());

        if (mdxHelper != null) {
            try {
                signalMdxDidSize = mdxHelper.getDidSize(signal.getName());
            } catch (MdxResolutionException e) {
                LOG.error(UNABLE_TO_RETRIEVE_MDX, e);
            }
        }
        return signalMdxDidSize;
    }

	/**
	 * Gets the signal mdx did type.
	 *
	 * @param signal the signal
	 * @return the signal mdx did type
	 */
	@Deprecated
    public static DidType getSignalMdxDidType(Signal signal) {
        DidType signalMdxDidType = null;
        final MdxHelper mdxHelper = Common.getMDXHelper(signal.getNodeAddress());

        if (mdxHelper != null) {
            try {
                signalMdxDidType = mdxHelper.getDidType(signal.getName());
            } catch (MdxResolutionException e) {
                LOG.error(UNABLE_TO_RETRIEVE_MDX, e);
            }
        }
        return signalMdxDidType;
    }
	
	/**
	 * Gets the signal mdx did type.
	 *
	 * @param signal the signal
	 * @return the signal mdx did type
	 */
    public static DidType getSignalMdxDidType(Signal signal, Application application) {
        // Null means no helper or no DID type resolved for the signal name.
        DidType signalMdxDidType = null;
        final MdxHelper mdxHelper = Common.getMDXHelper(signal.getNodeAddress(),application);

        if (mdxHelper != null) {
            try {
                signalMdxDidType = mdxHelper.getDidType(signal.getName());
            } catch (MdxResolutionException e) {
                LOG.error(UNABLE_TO_RETRIEVE_MDX, e);
            }
        }
        return signalMdxDidType;
    }

	/**
	 * Gets the numeric ranges for did.
	 *
	 * @param moduleMdl the module mdl
	 * @return the numeric ranges for did
	 */
    @Deprecated
    @SuppressFBWarnings
    public static NumericRanges getNumericRangesForDid(MDLItem moduleMdl) {
        NumericRanges mdxNumericRanges = null;

        final MdxHelper mdxHelper = Common.getMDXHelper(moduleMdl.getNodeAddress());

        if (mdxHelper != null) {
            try {
                final CommsSignal commsSignal = getCommsService().createCommsSignalFromComplexToolSignal((Signal) moduleMdl);
                SubField subField = commsSignal.getSubField();

                if (subField != null) {
                    mdxNumericRanges = mdxHelper.getNumericRangesForDid(moduleMdl.getName(), subField.getName());
                }
            } catch (MdxResolutionException e) {
                LOG.debug(UNABLE_TO_RETRIEVE_MDX, e);
            } catch (FdtCommsException e) {
                LOG.error(COMMS_EXCEPTION, e);
            }
        }

        return mdxNumericRanges;
    }

    /**
     * Gets the numeric ranges for did.
     *
     * @param moduleMdl the module mdl
     * @param application
     * @return the numeric ranges for did
     */
    @SuppressFBWarnings
    public static NumericRanges getNumericRangesForDid(MDLItem moduleMdl, Application application) {
        NumericRanges mdxNumericRanges = null;

        final MdxHelper mdxHelper = Common.getMDXHelper(moduleMdl.getNodeAddress(),application);

        if (mdxHelper != null) {
            try {
                // The item must actually be a Signal, or the cast throws ClassCastException.
                // Ranges are looked up by DID name together with the comms sub-field name, so
                // without a sub-field the result stays null.
                final CommsSignal commsSignal = getCommsService().createCommsSignalFromComplexToolSignal((Signal) moduleMdl);
                SubField subField = commsSignal.getSubField();

                if (subField != null) {
                    mdxNumericRanges = mdxHelper.getNumericRangesForDid(moduleMdl.getName(), subField.getName());
                }
            } catch (MdxResolutionException e) {
                // A missing range is expected often enough that it is logged only at debug level.
                LOG.debug(UNABLE_TO_RETRIEVE_MDX, e);
            } catch (FdtCommsException e) {
                LOG.error(COMMS_EXCEPTION, e);
            }
        }

        return mdxNumericRanges;
    }

	/**
	 * Gets the module commands.
	 *
	 * @param module the module
	 * @param application
	 * @return the module commands
	 */
	public static List<com.melbevan.otx.services.vehicle.model.Command> getModuleCommands(Module module, Application application) {

        return CommandUtil.invokeCommand(new GetModuleCommands(module, application));
	}

	/**
	 * Gets the module signals.
	 *
	 * @param module the module
	 * @param application
	 * @return the module signals.
	 */
	public static List<Signal> getModuleSignals(Module module, Application application) {
	    // Remember the module so populateMdxHelpers can report its MDX file
	    moduleList.add(module);
	    List<Signal> signalList =  new ArrayList<>();
	    try {
            signalList = CommandUtil.invokeCommand(new GetModuleSignals(module, application), true);
        } catch (Exception e) {
            // Only ComplexToolDataException from the datalogger application (DL_TOOL_GNUM) is
            // stored as a DATA_FATAL_ERROR with a log snapshot. The data type of the exception
            // decides whether it is filed under MDX or MDL2. All other failures are only logged.
            if (e instanceof ComplexToolDataException) {
                if (application.getProcUid().equals(DL_TOOL_GNUM)) {
                    LOG.error("Datalogger : Command failed to get module Signals ", e);
                    ComplexToolDataException complexToolDataException = (ComplexToolDataException) e;
                    
                    if (ComplexToolDataException.DataType.MDX.equals(complexToolDataException.getDataType())) {
                        AuthorLogUtil.createAuthorErrorLogSnapshot(application, "Datalogger: No signals read from MDX "+ module.getAcronym(),
                                new ComplexToolDataException("ComplexToolDataException: No signals read from MDX", e, ComplexToolDataException.DataType.MDX));
                       AuthorLogUtil.storeApplicationError(application, new ComplexToolDataException(
                                "ComplexToolDataException: No signals read from MDX " + module.getAcronym(), e,
                                ComplexToolDataException.DataType.MDX), ApplicationState.DATA_FATAL_ERROR, Severity.HIGH,
                                ApplicationStateSubtype.MDX);

                    } else {
                        AuthorLogUtil.createAuthorErrorLogSnapshot(application, "Datalogger: No signals read from MDL "+ module.getAcronym(),
                                new ComplexToolDataException("ComplexToolDataException: No signals read from MDL2", e, ComplexToolDataException.DataType.MDL));
                       AuthorLogUtil.storeApplicationError(application, new ComplexToolDataException(
                                "ComplexToolDataException: No signals read from MDL " + module.getAcronym(), e,
                                ComplexToolDataException.DataType.MDL), ApplicationState.DATA_FATAL_ERROR, Severity.HIGH,
                                ApplicationStateSubtype.MDL2);

                    }
                } else {
                    LOG.error("Command failed to get module Signals ", e);
                }
                
            } else {
                LOG.error("Command failed to get module Signals ", e);
            }

        }
        // Callers always get a list, which is empty on failure or when the command returns null.
        if (signalList == null) {
            signalList = new ArrayList<Signal>();
            
        }
        
        if (logSignalsList()) {
            for (Signal signal : signalList) {
                LOG.info("Module {} Node address {} Signal LSB {} Signal MSB {} Signalid {}", module.getAcronym(), module.getNodeAddress(), signal.getLsb(), signal.getMsb(),
                    signal.getSignalId());
            }
        }
        
		return signalList;
	}
	
	/**
	 * gets the selected signals, using the cache where possible.
	 */
    public static List<Signal> getSelectedModuleSignals(Module module, Application application,
            List<SignalId> signalIdList) {

        long startTime = System.currentTimeMillis();
        List<Signal> signalList = new ArrayList<Signal>();

        // The result follows the order of signalIdList. IDs that resolve to no signal are dropped,
        // so the list can be shorter than the input, and a repeated ID yields a repeated signal.
        for (SignalId signalId : signalIdList) {
            if (appSignalsCache.containsKey(signalId)) {
                Signal cachedSignal = appSignalsCache.get(signalId);
                if (cachedSignal != null) {
                    signalList.add(cachedSignal);
                }
            } else {
                Signal signal = CommandUtil.invokeCommand(new GetSignal(signalId.getDidId(), signalId, module,
                        application));
                if (signal != null) {
                    signalList.add(signal);
                    appSignalsCache.put(signalId, signal);
                }
            }
        }
        if (logSignalsList()) {
            for (Signal signal : signalList) {
                LOG.info("Module {} Node address {} Signal LSB {} Signal MSB {} Signalid {}", module.getAcronym(),
                        module.getNodeAddress(), signal.getLsb(), signal.getMsb(), signal.getSignalId());
            }
        }

        LOG.info("Total Time Taken To Invoke Signals: " + (System.currentTimeMillis() - startTime));
        return signalList;
    }
	
    /**
     * gets the selected signals
     */
	public static List<Signal> getSelectedModuleSignals(Module module, Application application,
	        SignalId signalId) {
		List<Signal> signalList = new ArrayList<Signal>();
        Signal signal;
        if (appSignalsCache.containsKey(signalId)) {
            signal = appSignalsCache.get(signalId);
            if (signal != null) {
                signalList.add(signal);
            }
        } else {
            signal = CommandUtil.invokeCommand(new GetSignal(signalId.getDidId(), signalId, module, application));
            if (signal != null) {
                signalList.add(signal);
                appSignalsCache.put(signalId, signal);
            }
        }
		// signal is checked here because a lookup that found nothing leaves it null.
		if (logSignalsList() && signal != null) {
            LOG.info("Module {} Node address {} Signal LSB {} Signal MSB {} Signalid {}", module.getAcronym(), module.getNodeAddress(),
                signal.getLsb(), signal.getMsb(), signal.getSignalId());
        }

		return signalList;
	}
	/**
	 * Check fake connection.
	 *
	 * @return true, if successful
	 */
	public static boolean checkFakeConnection() {
		return Boolean.parseBoolean(SystemProperties.getProperty(SystemPropertyType.FAKE_CONNECTION));
	}
	
    /**
     * Log signals.
     *
     * @return the boolean
     */
    public static boolean logSignalsList(){
        return Boolean.parseBoolean(System.getProperty("Signal.list.log","false"));
    }
	
    /**
     * Log data.
     *
     * @return the boolean
     */
    public static boolean logData(){
        return Boolean.parseBoolean(System.getProperty("log.data","false"));
    }
    
	/**
	 * Prints the module MDX.
	 *
	 * @param module the module
	 * @return the string
	 */
  public static String printMdx(Module module) {
      long bytesPerPacket = 0;
      long numPackets=0;
      String rapidDataSpeedText  = "";
      long maxElements=0;
      // This uses the deprecated address-only helper, so it is cached separately from the
      // per-application helpers.
      MdxHelper helper = getMDXHelper(module.getNodeAddress());
      if(helper == null){
          return "";
      }
      try {
        // Values read before a failing MDX call are kept, so the output can be partly filled.
        bytesPerPacket = helper.getNumberOfBytesPerRapidPacket();
        numPackets = helper.getNumberOfRapidPackets();
        List<TransmissionModeSupported> rapidDataSpeeds = helper.getRapidDataSpeed();
        if (rapidDataSpeeds != null) {
            for (int count = 0; count < rapidDataSpeeds.size(); count++){
                // Each speed is appended as two spaces followed by "name:number". For example, two
                // speeds give "  A:1  B:2".
                rapidDataSpeedText = rapidDataSpeedText.concat("  "+rapidDataSpeeds.get(count).getName()+":"+rapidDataSpeeds.get(count).getNumber());
            }
        }
        maxElements = helper.getMaxElementsInRequest();
      } catch (MdxResolutionException e) {
          LOG.info("Data not found in MDX", e.getMessage());
      }
      
    return "ModuleMDX{" +
        " Bytes per Packet='" + bytesPerPacket + '\'' +
        ", Number of Rapid Packets =" + numPackets +
        ", Rapid Data Speed=" + rapidDataSpeedText +
        ", MAX Elements =" + maxElements +
        '}';
    }
    

    public boolean showKeyStateInstScreen(final HmiComplexToolApplication commonApp, String checklistTitle, String checklistMessage,
            StringBuilder messageBody) {

        // Reset before showing, so that an earlier popup's answer cannot be returned if this one
        // is closed without a choice.
        popupContinue = false;
        Hookup popup = new KeyStateManagerPopupHookup(commonApp, checklistTitle, checklistMessage, messageBody);
        final Application application = getApplication(commonApp);
        popup.addHookupListener(new HookupListener() {

            @Override
            public void onHookupContinue(HookupEvent event) {
                LOG.info("USER pressed Continue or Retry \n");
                AuthorLogUtil.createAuthorLogInfo(application, "RETRY Selected");
                popupContinue = true;
            }

            @Override
            public void onHookupCancel(HookupEvent event) {
                LOG.info("USER pressed Cancel or Exit \n");
                AuthorLogUtil.createAuthorLogInfo(application, "EXIT Selected - No VCMM");
                popupContinue = false;
            }

            @Override
            public void onHookupApplicationAbort(HookupEvent event) {
                LOG.info("APP ABORTED \n");
                popupContinue = false;
            }

        });
        popup.showScreen();
        LOG.info("!!!!!!!!!!!!!!!!!!!!!!!!Doing popup screen!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Blocks until the popup thread ends. The listener callbacks must have run by then,
        // because popupContinue is read right after.
        popup.waitForThread();
        // True only when the user chose Continue or Retry. Cancel, Exit and application abort all
        // yield false.
        return popupContinue;
    }
    
    private Application getApplication(HmiComplexToolApplication commonApp) {
        Application app = null;
        try {
            // A failure yields a null application, which is then passed to the author log calls in
            // the listener.
            app = commonApp.getApplication();
        } catch (ComplexToolException e) {
            LOG.error("Unable to get Application");
        }
        return app;
    }

    public static boolean validateMDXFile(Module selectedModule, Application application) {
        
        try {
            MdxHelper mdxHelper = Common.getMDXHelper(selectedModule.getNodeAddress(), application);

            if (mdxHelper == null) {
                // A missing helper is treated the same as an unresolvable MDX file.
                throw new MdxResolutionException("mdxHelper is null in Common.");
            }
            // This call acts as a probe: a helper that exists but cannot resolve its MDX data
            // fails here with MdxResolutionException.
            mdxHelper.getMaxElementsInRequest();

        } catch (MdxResolutionException e) {
            LOG.error("Mdx resolution error " + e);
            return false;
        }

        return true;
    }

    public void closeThread(Thread threadBusyMsg) {
        
        if (threadBusyMsg != null) {
            try {
                threadBusyMsg.join();
            } catch (InterruptedException e) {
                // When interrupted while waiting, the interrupt is passed on to the waited-for
                // thread and the join is retried until that thread ends.
                LOG.error("closeThread was interrupted... trying again: {}", e);
               threadBusyMsg.interrupt();
               closeThread(threadBusyMsg);
            }
        }
    }


    /**
     * Checks for selected vci device connection.
     *
     * @return true if connection made, else false.
     */
    public static boolean checkVciDeviceConnection() {
        boolean vciConnection = false;
        try {
            CommandInvoker commandInvoker = CommandHelper.getCommandInvoker();

            if (commandInvoker != null) {
                // False is returned when no command invoker exists or the check throws
                // DeviceConnectionException.
                vciConnection = commandInvoker.invoke(new CheckVciConnection());
            }
        } catch (DeviceConnectionException e) {
            LOG.error("Could not connect using selected device.", e);
        }
        return vciConnection;
    }

    /**
     * Get the vin number of the current vehicle.
     * @return vinNumber as string.
     */
    public static String getVinNumber() {
        return GetCurrentVehicle.getCurrentVehicle().getVehicle().getVin().getVin();
    }

    /**
     * Get the vin description of the current vehicle.
     * @return vinDescription as string.
     */
    public static String getVinDescription() {
        return GetCurrentVehicle.getCurrentVehicle().getVehicle().getVin().getDescription();
    }
    
    /**
     * Gets the module network type.
     *
     * @param nodeAddress the node address
     * @return the module network type
     */
    public static NetworkType getModuleNetworkType(int nodeAddress) {

        NetworkType networkType = null;
        List<ToolboxDataSet> toolboxDataSets = ToolboxUtils.getToolBoxData();
        for (ToolboxDataSet toolboxDataSet : toolboxDataSets) {

            List<ModuleInfoData> moduleInfoDataList = toolboxDataSet.getModules();
            for (ModuleInfoData moduleInfoData : moduleInfoDataList) {
                // The break only leaves the inner loop, so if several data sets list the same
                // address, the last one scanned decides the result. Null means no data set lists
                // the address.
                if (nodeAddress == moduleInfoData.getAddress()) {
                    networkType = toolboxDataSet.getNetworkTypes ();
                    break;
                }
            }
        }

        return networkType;
    }

    /**
     * Get the module physical network name.
     *
     * @param nodeAddress the node address
     * @return the string
     */
    public static String getModulePhysicalNetworkName(int nodeAddress){

        String networkName = null;
        List<ToolboxDataSet> toolboxDataSets = ToolboxUtils.getToolBoxData();
        for (ToolboxDataSet toolboxDataSet : toolboxDataSets) {

            List<ModuleInfoData> moduleInfoDataList = toolboxDataSet.getModules();
            for (ModuleInfoData moduleInfoData : moduleInfoDataList) {
                // The same scan as getModuleNetworkType: the last matching data set wins, and null
                // means no match.
                if (nodeAddress == moduleInfoData.getAddress()) {
                    networkName = toolboxDataSet.getPhysicalNetworkName();
                    break;
                }
            }
        }
        return networkName;
    }

    /**
     * Check if the node is listed among the application's data issue nodes.
     * 
     * @param nodeAddress the node address
     * @param nodeName the node name
     * @param commonApp the application
     * @return true, if the node has a data issue, else false.
     */
    public static boolean checkIfDataIssue(String nodeAddress, String nodeName, HmiComplexToolApplication commonApp) {
        try {
            List<String> names = commonApp.getApplication().getIssueNodes();
            if (names != null && names.size() > 0) {
                for (String issueNodeName : names) {
                    // Issue node names are compared, ignoring case, against the "name[hexAddress]"
                    // form built by getNodeName.
                    if (issueNodeName.equalsIgnoreCase(getNodeName(nodeAddress, nodeName))) {
                        return true;
                    }
                }
                return false;
            }
            else {
                return false;
            }
        } catch (Exception e) {
            LOG.error("checkIfDataIssue had an issue", e);
        }
        return false;
    }

    private static String getNodeName(String sourceNodeAddress, String sourceNodeName) {
    	  final String unknown = "Unknown";
    	  try{
    	      String name = unknown;
    	      // nodeAddress is expected as a decimal string. The result pairs a name with the hex
    	      // address: "1824" with name "X" gives "X[720]", and with a blank name gives
    	      // "Unknown[720]".
    	      Integer node = Integer.valueOf(sourceNodeAddress);
    	      String hexString = Integer.toHexString(node);
    	      if (!ValidationUtils.isBlank(sourceNodeName)) {
    	          name = sourceNodeName;
    	      }
    	      return String.format("%s[%s]", name, hexString);
    	  }catch(NumberFormatException e){
    	    LOG.error(String.format("Could not parse %s to integer", sourceNodeAddress), e);
    	    // When the address cannot be parsed, the result is "X[Unknown]" for a given name "X",
    	    // or plain "Unknown" when the name is blank.
    	    return ValidationUtils.isBlank(sourceNodeName) ? unknown : String.format("%s[%s]", sourceNodeName, unknown);
    	  }
    }
    
    /**
     * Checks if offline Mode.
     *
     * @return true if offline mode, else false.
     */
    public static boolean checkOfflineMode() {
        // Only OFFLINE counts as offline. Any other mode gives false.
        return (ConnectivityMode) CommandUtil.invokeCommand(new GetConnectivityMode()) == ConnectivityMode.OFFLINE;
    }
    
    
    /**
     * Checks if Vehicle is VW.
     *
     * @return true if Vehicle is VW, else false.
     */
    public static boolean isVW() {
        if (GetCurrentVehicle.getCurrentVehicle().getVehicleManufacturer().equals(VehicleManufacturer.VW)) {
            return true;
        }
        return false;
    }
    
	/**
	 * This method is used to set the Fast Track on.
	 * 
	 * @param fastTrack value for fast track.
	 */
	public static void setFastTrack(boolean fastTrack) {
		Common.fastTrack = fastTrack;
	}
    
	/**
	 * This method is used to return the boolean flag fastTrack on.
	 * 
	 * @return boolean flag fastTrack
	 */
	public static boolean isFastTrack() {
		return fastTrack;
	}

	/**
	 * Displays the 2A NRC popup.
	 * @param application
	 * @param statusStr 
	 */
	public static void show2ANrcPopup(Application application, final String statusStr) {

        // The popup is queued on the display thread, so this method returns before the popup is
        // closed.
        DisplayUtils.asyncExec(new Runnable() {
            @Override
            public void run() {
                String[] message = { "rapidrate.nrc.info" };
                new SimplePopup("rapidrate.nrc.title", message, "fdt.close").doModal();
            }
        });
    }
	
	/**
     * Gets the unit converter.
     *
     * @param signalToGet the signal to get
     * @param application
     * @return the unit converter
     */
    public static Converter getConverter(Signal signalToGet, Application application) {
        Converter converter = null;

        final Unit unit = Common.getUserUnit(signalToGet, application);
       
        try {
            //This call is invoking comms services.
            if (unit != null) {
                converter = getCommsService().createUnitConverter(signalToGet, unit);
            } else {
                converter = getCommsService().createConverter(signalToGet);
            }
        } catch (final Exception e) {
            // Any failure, including a missing comms service, is logged and gives a null
            // converter.
            LOG.error(e.getMessage(), e);
        }

        return converter;
    }
    
    public static Integer getConvertedValue(Converter<?> converter, ByteCollection data) throws DiagnosticServerException {
    	
    	Integer value= -1;
    	CommsSignal signal=null;
    	final com.melbevan.fdt.runtime.dataAcquisition.core.data.Signal converterSignal = converter.getSignal();
        // -1 is returned when the converter's signal is not a CommsSignal. This is
        // indistinguishable from a decoded value of -1.
        if (converterSignal instanceof CommsSignal) {
            signal = (CommsSignal) converterSignal;
        }
                    
        if (signal != null) {
            // Decoding follows the layout of the signal's sub-field.
            DataTypeConverter<Integer> dataTypeConverter = new DataTypeConverter<Integer>(signal.getSubField(), Integer.class, null);
            value = dataTypeConverter.decode(data);
        }
        
    	return value;
    }

    /**
     * Gets the Standard Flash Diagnostic Address for the given moduleAddress.
     * @param moduleAddress - the module node address
     * @return the corresponding SFD address, or null if none is found
     */
    public static synchronized String getSFDAddressForModuleAddress(int moduleAddress) {
        // The JSON is parsed on first use only and kept for the life of the class. The method is
        // synchronized so that concurrent first calls do not both parse it.
        if (nodeToSfdAddress == null) {
            nodeToSfdAddress = parseJsonData();
        }
            for (DiagnosticAddresses addr : nodeToSfdAddress.getDiagnosticaddresses()) {
                // Integer.toHexString gives lowercase digits with no prefix or leading zeros, for
                // example 1824 gives "720". The JSON node addresses must use that form, and case
                // is ignored.
                if (addr.getNodeaddress().equalsIgnoreCase(Integer.toHexString(moduleAddress))) {
                    return addr.getNodedetails().getSfdaddress();
                }
            }
        return null;
    }
    /**
     * Parse the json file from resources.
     *
     * @return the node to SFD address.
     */
    private static synchronized NodeToSFDAddress parseJsonData() {

        try {
            // The resource is looked up through ModuleSFDSecurityManager's class loader, so
            // NodeToSFDAddress.json must sit at the root of that loader's classpath.
            final InputStream is = ModuleSFDSecurityManager.class.getClassLoader()
                    .getResourceAsStream("NodeToSFDAddress.json");
            final ObjectMapper jsonParser = new ObjectMapper();

            nodeToSfdAddress = jsonParser.readValue(is, NodeToSFDAddress.class);
        } catch (RuntimeException | IOException e) {
            // On failure the error is only logged and the field keeps its previous value.
            LOG.error("Unable to deserialize object from NodeToSFDAddress.json", e);
        }

        return nodeToSfdAddress;
    }
}
