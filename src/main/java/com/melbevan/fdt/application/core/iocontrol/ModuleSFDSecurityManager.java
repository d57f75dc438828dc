/*
 * Sorts the vehicle's responding modules by their SFD state, unlocks the modules that need it, and
 * can lock them again later. performSecurityRequest first reads the gateway module's configuration
 * to see whether the check applies. It then reads DID 0x174 from each module not flagged to skip,
 * and files each module into the required, unlocked, not-required or failed list, all held as
 * instance state. Required modules enter extended session with tester present, the gateway's
 * diagnostic filter is deactivated once, and each required module gets a security request; modules
 * that fail are shown in a popup. lockSFDModules depends on performSecurityRequest having run,
 * because it reads the unlocked list that cleanup leaves in place.
 */
package com.melbevan.fdt.application.core.iocontrol;

import com.melbevan.etis.runtime.mdx.Did;
import com.melbevan.etis.runtime.services.common.exceptions.DiagnosticServerException;
import com.melbevan.etis.runtime.services.common.exceptions.NegativeResponseException;
import com.melbevan.etis.runtime.services.vehicle.comms.core.data.DidValue;
import com.melbevan.etis.runtime.services.vehicle.comms.core.transaction.KeyedDataResponse;
import com.melbevan.etis.runtime.utils.io.ByteCollection;
import com.melbevan.etis.runtime.vci.j2534.api.J2534Exception;
import com.melbevan.etis.vehicle.manufacturer.VehicleManufacturer;
import com.melbevan.fdt.application.core.comms.CommsServicesReadPCM;
import com.melbevan.fdt.application.core.utils.CommandUtil;
import com.melbevan.fdt.application.core.utils.Common;
import com.melbevan.fdt.application.core.utils.SimplePopupRunnable;
import com.melbevan.fdt.comms.exceptions.FdtCommsException;
import com.melbevan.fdt.comms.exceptions.NoResponseException;
import com.melbevan.fdt.comms.types.SessionName;
import com.melbevan.fdt.hmi.core.application.AuthorLogUtil;
import com.melbevan.fdt.hmi.core.commands.CommandHelper;
import com.melbevan.fdt.hmi.core.device.DeviceHandlingResponse;
import com.melbevan.fdt.hmi.core.translation.Translator;
import com.melbevan.fdt.hmi.core.vehicle.GetCurrentVehicle;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.Converter;
import com.melbevan.otx.api.complextool.command.GetSignal;
import com.melbevan.otx.command.Command;
import com.melbevan.otx.command.invoker.CommandInvoker;
import com.melbevan.otx.log.utils.Formatters;
import com.melbevan.otx.services.user.config.SignalId;
import com.melbevan.otx.services.vehicle.VehicleData;
import com.melbevan.otx.services.vehicle.command.GetVehicleData;
import com.melbevan.otx.services.vehicle.model.Module;
import com.melbevan.otx.services.vehicle.model.Parameter;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModuleSFDSecurityManager {
	private static final Logger LOG = LoggerFactory
			.getLogger(ModuleSFDSecurityManager.class);
	/**
	 * Modules whose DID 0x174 converts to 0; these get the session, filter and security steps.
	 * cleanUpResources does not clear this list, so it stays filled until initializeResources or a
	 * successful lockSFDModules.
	 */
	private List<Module> sfdRequiredModules = new ArrayList<Module>();
	/**
	 * Modules that report 1, that answer with an error or no response, or that passed security
	 * access; lockSFDModules only does work when this list is non-empty.
	 */
	private List<Module> sfdUnlockedModules = new ArrayList<Module>();
	/**
	 * Modules whose DATALOGGER_SKIP_SFD parameter is true; they are never read.
	 */
	private List<Module> sfdNotRequiredModules = new ArrayList<Module>();
	/**
	 * Modules with no converter, or whose filter deactivation or security request failed; these
	 * are listed in the popup.
	 */
	private List<Module> sfdFailedModules = new ArrayList<Module>();
	public static final String DATALOGGER_SFD_CHECK = "DATALOGGER_SFD_CHECK";
	public static final String DATALOGGER_SKIP_SFD = "DATALOGGER_SKIP_SFD";
	private CommsServicesReadPCM commsServicesReadPCM;
	private static final int SFD_DID_ID = 0x174;
	private static final String LOG_SFD_UNLOCKED_MODULE="Failed to read SFD did . Adding {} to list of sfdUnlockedModules";
	// functional address used for the SFD lock routine
	private static final int SETUP_FUNCTIONAL = 0x700;
	private static final int ROUTINE_CONTROL_DID = 0xC005;
	/**
	 * Set by checkMMLParamForGatewayModule to the first module with acronym GWM. Filter
	 * deactivation is sent to it, and that step is only reached after the method has found it.
	 */
	private Module gateWayModule;
	public ModuleSFDSecurityManager(CommsServicesReadPCM comService) {
		this.commsServicesReadPCM = comService;
	}
	/**
	 * Returns each required module to default session and stops tester present, choosing 29-bit by
	 * address width the same way callTesterPresentAndSwitchSession does. A failure on one module
	 * is logged and the loop goes on. The required and unlocked lists are kept for lockSFDModules.
	 */
	private void cleanUpResources() {
		for(Module module : sfdRequiredModules){
			try{
				commsServicesReadPCM.getModuleController(module.getNodeAddress())
						.enterDiagnosticSession(SessionName.DEFAULT, false);
				LOG.info("Exit extended diag session for moduel {} {} ", module.getNodeAddress(),module.getAcronym());
				if(String.valueOf(module.getNodeAddress()).length()>4){
					commsServicesReadPCM.stopTesterPresent29Bit();
				}else{
					commsServicesReadPCM.stopTesterPresent();		
				}
			}catch(FdtCommsException e){
				LOG.error("Exception during stopping tester present", e );
			}
		}	
		sfdNotRequiredModules.clear();
		sfdFailedModules.clear();
	}

	/**
	 * For non-Ford vehicles only, finds the first module named GWM, remembers it, and returns its
	 * DATALOGGER_SFD_CHECK parameter. Boolean.valueOf gives true only for the text true in any
	 * case, so a missing parameter or any other value gives false. Ford vehicles, or a module list
	 * without GWM, also give false and leave gateWayModule unchanged.
	 */
	private boolean checkMMLParamForGatewayModule(List<Module> respondedModules) {
		VehicleData vehicleData = GetCurrentVehicle.getVehicleData();
		VehicleManufacturer vehicleManufacturer = vehicleData.getVehicleManufacturer();
		if (vehicleManufacturer != VehicleManufacturer.FORD) {
			for (Module module : respondedModules) {
				boolean sfdCheckEnabled = false;
				if (module.getAcronym().equals("GWM")) {
					gateWayModule = module;
					Parameter parameter = module.getParameter("DATALOGGER_SFD_CHECK");
					if (parameter != null) {
						sfdCheckEnabled = Boolean.valueOf(parameter.getValue());
					}
					LOG.info("Doing DATALOGGER_SFD_CHECK on {} module", module.getAcronym());
					LOG.info("DATALOGGER_SFD_CHECK returned value {}", sfdCheckEnabled);
					return sfdCheckEnabled;
				}
			 }
		 }
		return false;

	}
	/**
	 * Each non-null DID key in the response is converted and classified, with a converter looked
	 * up per key. A null response or a null key set adds the module to no list.
	 */
	private void parseSFDDidResponse(KeyedDataResponse<Did, DidValue> response,Module module) throws DiagnosticServerException {
		if (response != null && response.getDataKeys() != null) {

			final Set<Did> dataKeys = response.getDataKeys();			
			for (Did did : dataKeys) {
				if(did!=null){
					final DidValue value = response.getData(did);
					getConvertedValue(getConverter(module),
							value.getEncodedValue(),module);
				}
			}
		}
	}
	/**
	 * Without a converter the value cannot be read, so the module counts as failed rather than
	 * unlocked.
	 */
	private void getConvertedValue(Converter<?> converter,
			ByteCollection byteValue,Module module) throws DiagnosticServerException {
		if (converter != null) {
			determineRequiredAndUnlockedModules(converter, byteValue,module);
		} else {
			LOG.info("Converter is null for module {} ",
					module.getAcronym());	
			sfdFailedModules.add(module);
		}
	}

	private void determineRequiredAndUnlockedModules(Converter<?> converter,
			ByteCollection byteValue,Module module) throws DiagnosticServerException {
			Integer intValue = Common.getConvertedValue(converter, byteValue);
			LOG.info("Integer response for PID 0x0174 for module {} is {}",module.getAcronym(), intValue);
			// 0 means the module still needs unlocking and 1 means it is already unlocked. Any
			// other value, say 2, is only logged, so the module lands in no list and is neither
			// unlocked nor reported.
			if (intValue == 0) {
				sfdRequiredModules.add(module);
			} else if (intValue == 1) {
				sfdUnlockedModules.add(module);
			} else {
				LOG.info("Converted Value for DID 0174 is {} ", intValue);
			}

	}
	/**
	 * Builds a signal for DID 0x174 on the module's node address and asks the command layer for
	 * its converter; getConvertedValue treats a null result as failure.
	 */
	private Converter<?> getConverter(Module module) {
		Converter<?> converter = null;
		String signalId = "ECU_PROTECT_TYPE";
		SignalId sfdSignalId = new SignalId(module.getNodeAddress(), SFD_DID_ID,
				signalId, 0x10, 0x17);
		GetSignal getSignal = new GetSignal(sfdSignalId.getDidId(), sfdSignalId, module,
				commsServicesReadPCM.getApplication());
		converter = Common.getConverter(
				com.melbevan.fdt.application.core.utils.CommandUtil.invokeCommand(getSignal), commsServicesReadPCM.getApplication());
		return converter;
	}	
	/**
	 * Responses are parsed only if the first one is positive; an empty list or a negative first
	 * response leaves the module in no list. Diagnostic server errors put the module in the
	 * unlocked list. Comms errors caused by a J2534Exception go to device-loss handling, and all
	 * other comms errors go to handleFdtCommsException.
	 */
	private void determineSFDModule(Module module) {
		List<KeyedDataResponse<Did, DidValue>> keyedDataResponse;
		try {
        	keyedDataResponse = commsServicesReadPCM.getModuleController(module.getNodeAddress())
        			.readDidByIdentifier(new Integer[] { SFD_DID_ID });
			if (!keyedDataResponse.isEmpty() && keyedDataResponse.get(0).isPositive()) {
				for (KeyedDataResponse<Did, DidValue> response : keyedDataResponse) {
					parseSFDDidResponse(response,module);
				}			
			}
		 }catch (DiagnosticServerException e){
	    		LOG.error("NoSuchDataException /DiagnosticServerException  occured ", e);
				LOG.error(LOG_SFD_UNLOCKED_MODULE, module.getAcronym());
				sfdUnlockedModules.add(module);
		 }catch(FdtCommsException e) {
	    		LOG.info("FdtCommsException occured in determineModuleType", e);
	    		if(e.getCause() instanceof J2534Exception ){
	    			retryDetermineSFDModule(e,module);
	    		}else{
	    			handleFdtCommsException(e, module);
	    		}
	    }
	}
	/**
	 * Asks the user through device-loss handling. On Retry the whole read is repeated, recursing
	 * for as long as the user keeps choosing Retry. On Cancel the module stays out of every list
	 * and an author log entry is written.
	 */
	private void retryDetermineSFDModule(FdtCommsException e,Module module) {
		DeviceHandlingResponse response = commsServicesReadPCM.handleDeviceLoss(e);
		if (response == DeviceHandlingResponse.OK_RETRY) {
			LOG.info("ModuleSFDSecurityManager : User clicked Retry on Vehicle Communication Device not Detected popup during performSecurityRequest");
			determineSFDModule(module);
		} else {
			LOG.info("ModuleSFDSecurityManager : User clicked Cancel on Vehicle Communication Device not Detected popup");
			AuthorLogUtil.createAuthorLogInfo(commsServicesReadPCM.getApplication(), "ModuleSFDSecurityManager :"
					+ " User clicked Cancel on Vehicle Communication Device" + " not Detected popup");
		}
	}
	
    /**
     * Each branch treats the module as unlocked: a negative response whose code formats to a
     * non-null hex string, no response, or any other comms failure.
     */
    @SuppressFBWarnings(value = "BC_UNCONFIRMED_CAST_OF_RETURN_VALUE")
	private void handleFdtCommsException(final FdtCommsException e,
			Module module) {
		if (e.getCause() instanceof NegativeResponseException) {
			LOG.error("Negative Response Exception occured for PID  0x0174 for module {} ",module.getAcronym());
			NegativeResponseException nrException = (NegativeResponseException) e.getCause();
			int negResponseExceptionCode = nrException.getNegativeResponseExceptionCode();
			// checking if negative response was received from ECU
			String negResponseCodeHex = Formatters.hex4uc(nrException.getNegativeResponseExceptionCode());
			if (negResponseCodeHex != null) {
				LOG.error("NRC Code recieved {}", negResponseExceptionCode);
				LOG.error("Adding {} to list of sfdUnlockedModules", module.getAcronym());
				sfdUnlockedModules.add(module);
			}
		} else if (e instanceof NoResponseException) {
			LOG.error("NoResponseException occured ",e);
			LOG.error(LOG_SFD_UNLOCKED_MODULE, module.getAcronym());
			sfdUnlockedModules.add(module);
		} else {
			sfdUnlockedModules.add(module);
			LOG.error(LOG_SFD_UNLOCKED_MODULE, module.getAcronym());
			LOG.error("Exception occured during enter Diag session / Starting the testerPresent",e);
		}
	}
	/**
	 * Classifies the given modules, but the gateway check looks at all modules from
	 * getModulesAndSystems, not only the responded ones. The steps must run in this order:
	 * classify, put required modules into extended session, deactivate the filter and request
	 * security, then report failures. Cleanup runs whether or not the gateway check passed.
	 */
	public void performSecurityRequest(List<Module> respondedModules)  {
		initializeResources() ;
		if (checkMMLParamForGatewayModule(commsServicesReadPCM
				.getModulesAndSystems().getModules())) {
			LOG.info("List of responded modules passed for SFD check : {}",Arrays.toString(respondedModules.toArray()));
			LOG.info("Calling ModuleSFDSecurityManager....");
			for (Module module : respondedModules) {
				boolean skipSFDCheckFlag = false;
				Parameter parameter = null;
				parameter = module.getParameter(DATALOGGER_SKIP_SFD);
				if (parameter != null) {
					skipSFDCheckFlag = Boolean.valueOf(parameter.getValue());
				}
				// A true skip flag keeps the module from ever being read and keeps it out of the
				// unlock steps.
				if (skipSFDCheckFlag) {
					sfdNotRequiredModules.add(module);
				}else{
					determineSFDModule(module);	
				}
			}
			LOG.info("List of SFD Not Required modules : {}",Arrays.toString(sfdNotRequiredModules.toArray()));
			callTesterPresentAndSwitchSession();
			LOG.info("List of SFD Required modules : {}",Arrays.toString(sfdRequiredModules.toArray()));
			LOG.info("List of SFD Unlocked modules : {}",Arrays.toString(sfdUnlockedModules.toArray()));
			performFilterDeactivationAndSecurityRequest();
			LOG.info("List of SFD Failed modules : {}",Arrays.toString(sfdFailedModules.toArray()));
			showPopupForSFDFailedModules();
		}
		cleanUpResources();
	}
	private void initializeResources() {
		sfdRequiredModules.clear();
		sfdUnlockedModules.clear();
		sfdNotRequiredModules.clear();
		sfdFailedModules.clear();
	}
	/**
	 * The tester-present type depends on the node address written in decimal. 0x7E0 becomes 2016,
	 * which has four digits and uses the 11-bit call; any address of 10000 or more has five digits
	 * and uses the 29-bit call. A module that fails here is logged and stays in the required list.
	 */
	private void callTesterPresentAndSwitchSession()  {
		for(Module module : sfdRequiredModules){
			try{
				LOG.info("Calling Enter Diag session for Module {} with acronym {} ", module.getNodeAddress(),module.getAcronym());
				commsServicesReadPCM.getModuleController(module.getNodeAddress())
						.enterDiagnosticSession(SessionName.EXTENDED,false);	
				LOG.info("Extended session successful for module {} with acronym {} ", module.getNodeAddress(),module.getAcronym());
				if(String.valueOf(module.getNodeAddress()).length()>4){
					commsServicesReadPCM.startTesterPresent29Bit();
				}else{
					commsServicesReadPCM.startTesterPresent();		
				}
			}catch(FdtCommsException e){
				LOG.info("Extended diag session / Tester present failed",e);
			}
		}
	}
	/**
	 * Joins the failed acronyms with commas, so modules AAA and BBB give AAA,BBB under the first
	 * message line. No popup appears when the list is empty.
	 */
	private void showPopupForSFDFailedModules() {
		if(!sfdFailedModules.isEmpty()){
			StringBuilder builder = new StringBuilder();
			for(Module module : sfdFailedModules){
				if(builder.length()!=0){
					builder.append(",");
					
				}
				builder.append(module.getAcronym());
			}
		SimplePopupRunnable.showPopup(Translator.getMessage("sfd.failed.modules.title"),
				new String[] {Translator.getMessage("sfd.failed.modules.message1") + "\n"+ String.valueOf(builder.toString()),
     	    	Translator.getMessage("sfd.failed.modules.message2") }, "fdt.ok",true);
		}
	}
	/**
	 * The filter is deactivated once on the gateway module, and that one result applies to every
	 * required module. If it fails, each required module is marked failed without a security
	 * request. Modules that pass are added to the unlocked list while staying in the required
	 * list.
	 */
	private void performFilterDeactivationAndSecurityRequest() {
		boolean response = requestFilterDeactivation(gateWayModule);
		for(Module module : sfdRequiredModules){
			LOG.info("Filter Deactivation response is {} ",response);	
			if (response) {
				LOG.info("Requesting requestSFDSecurityAccess ");	
				boolean responseSecAcc = requestSFDSecurityAccess(module);
				LOG.info("requestSFDSecurityAccess response is {} ",responseSecAcc);
				if(!responseSecAcc) {
					LOG.info("requestSecurityAccess failed. Adding {} to list of sfdFailedModules",
						module.getAcronym());
						sfdFailedModules.add(module);
				}else{
					LOG.info("requestSecurityAccess success for module {} {}",module.getAcronym(),module.getNodeAddress());
					sfdUnlockedModules.add(module);	
				}	
			}else{
				LOG.info("Disable Diag filter failed. Adding {} to list of sfdFailedModules",
						module.getAcronym());
				sfdFailedModules.add(module);	
			}
		}
		
	}
	
	/**
	 * Requests SFD security for one module through a new DiagSessionSecurityManager. On failure,
	 * if the recorded error is a J2534Exception and the user picks Retry, the request is repeated
	 * recursively. Other errors, or Cancel, return false.
	 */
	private boolean requestSFDSecurityAccess(Module module) {
		Exception ex;
		DiagSessionSecurityManager diagSessionSecurityManager = new DiagSessionSecurityManager();
		SuperModuleController superModCon = commsServicesReadPCM.getSuperModuleController(module.getNodeAddress());
		boolean response = diagSessionSecurityManager.requestSecuritySFD(module.getNodeAddress(), superModCon);
		if ((!response) && (null != superModCon.getNrcOrError())) {
			// check if j2534exception occurred
			// display popup with retry button
			ex = superModCon.getNrcOrError().getError();
			Exception exception = new Exception(ex);
			if (ex instanceof J2534Exception) {
				DeviceHandlingResponse deviceHandlingResponse = commsServicesReadPCM.handleDeviceLoss(exception);
				if (deviceHandlingResponse == DeviceHandlingResponse.OK_RETRY) {
					LOG.info("Request Security Access failed with J2534Exception. Retry Request Security Access.");
					return requestSFDSecurityAccess(module);
				}
			}
		}
		return response;
	}

	/**
	 * Same retry pattern as requestSFDSecurityAccess, applied to the filter deactivation on the
	 * given module, which here is the gateway module.
	 */
	private boolean requestFilterDeactivation(Module module) {
		FilterConfiguration filterConfiguration = new FilterConfiguration(); 
		SuperModuleController superModCon = commsServicesReadPCM.getSuperModuleController(module.getNodeAddress());
		boolean response = filterConfiguration.requestFilterDeactivation(module.getNodeAddress(), superModCon);
		if ((!response) && (null != superModCon.getNrcOrError())) {
			// check if j2534exception occurred
			//display popup with retry button
			Exception ex = superModCon.getNrcOrError().getError();
			Exception exception = new Exception(ex);
			if (ex instanceof J2534Exception) {
				DeviceHandlingResponse deviceHandlingResponse = commsServicesReadPCM.handleDeviceLoss(exception);
				if (deviceHandlingResponse == DeviceHandlingResponse.OK_RETRY) {
					LOG.info("Filter Deactivation failed with J2534Exception. Retry Filter Deactivation.");
					return requestFilterDeactivation(module);
				}
			}
		    
		}
		return response;
	}
	
	/**
	 * Relocks modules after a run. For a non-Ford vehicle with unlocked modules, it puts the
	 * functional address into extended session with 29-bit tester present, starts routine 0xC005,
	 * and then restores default session and stops tester present. A failed session change is only
	 * logged and the routine is still tried. It returns false only when the routine or the restore
	 * throws; Ford vehicles or an empty unlocked list return true at once.
	 */
	public boolean lockSFDModules() {
		LOG.info("Calling Lock SFD modules Method");
		CommandInvoker commandInvoker = CommandHelper.getCommandInvoker();
		VehicleData vehicleData = commandInvoker.invoke(new GetVehicleData());
		VehicleManufacturer vehicleManufacturer = vehicleData.getVehicleManufacturer();
		if (vehicleManufacturer != VehicleManufacturer.FORD) {
			if (!sfdUnlockedModules.isEmpty()) {

				try {
					LOG.info("Calling Enter Diag session functional");
					commsServicesReadPCM.getModuleController(SETUP_FUNCTIONAL)
							.enterDiagnosticSession(SessionName.EXTENDED, false);

					LOG.info("Extended session successful");
					commsServicesReadPCM.startTesterPresent29Bit();
				} catch (FdtCommsException e) {
					LOG.info("Exception thrown during session change :{}", e);
				}

				// Send routine control 0xC005 to turn off SFD.
				try {
					LOG.info("start routine to turn off SFD");
					SuperModuleController superModuleController = commsServicesReadPCM
							.getSuperModuleController(SETUP_FUNCTIONAL);
					try {
						startRoutineToTurnOffSFD(superModuleController);
					} finally {
						commsServicesReadPCM.getModuleController(SETUP_FUNCTIONAL)
								.enterDiagnosticSession(SessionName.DEFAULT, false);
						commsServicesReadPCM.stopTesterPresent29Bit();
					}
					// The lists and the comms reference are dropped only after a successful lock,
					// so a failed lock leaves the lists in place for another attempt.
					sfdUnlockedModules.clear();
					sfdRequiredModules.clear();
					commsServicesReadPCM = null;
				} catch (Exception ex) {
					LOG.error("Exception :{}", ex);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Starts the routine with one parameter and logs the bytes that follow the first nine of the
	 * first response; for a 12-byte response that is bytes 9 to 11. An empty response list throws,
	 * and lockSFDModules catches that and returns false.
	 */
	private void startRoutineToTurnOffSFD(SuperModuleController superModuleController) throws FdtCommsException {
		Map<String, String> params = new HashMap<String, String>();
		params.put("Param_RequeData", "02");
		List<KeyedDataResponse<Integer, ByteCollection>> response = superModuleController.getModuleController()
				.routineStart(ROUTINE_CONTROL_DID, params);
		ByteCollection byteData = response.get(0).getRawData();
		LOG.info("Response Size" + response.get(0).getRawData() + "response C005"+byteData);
		byte[] routineByteData = byteData.getArray(9, byteData.getSize() - 9);
		if (routineByteData != null) {
			LOG.info("Locked SFD modules and response of C005 is:{}" + Arrays.toString(routineByteData));
		}
	}
}
