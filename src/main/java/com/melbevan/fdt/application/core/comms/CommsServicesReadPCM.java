/*
 * Reads engine RPM and key state, power-pack, hybrid, ignition and diagnostic-session values from
 * vehicle modules, and reports each result as an int or IgnitionState in which negative constants
 * mark failures (no response, negative response, device retry or cancel, MDX error). Two read
 * paths exist: apps for which useDataNeutralSupport() is true go through ServiceProcessor PID
 * requests, and the rest go through a ModuleController DID read against the key-state node. The
 * key-state node address, the diagnostic-session DID and the manufacturer flags are static, so
 * every instance shares them and loadPCMModule or the constructor can change them for all.
 * getRPMKSM needs its steps in order: find the PCM module, build its signal, load the module
 * controller, then read with at most one retry per failure kind.
 */
package com.melbevan.fdt.application.core.comms;

import com.melbevan.dsp.domain.application.services.ServiceProcessorImpl;
import com.melbevan.dsp.domain.utilities.helpers.ServiceHelper;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.module.data.DSPReadPIDData;
import com.melbevan.dsp.domain.vehicle.services.FuncReadPIDCommand;
import com.melbevan.dsp.domain.vehicle.services.ReadMultiplePIDsInput;
import com.melbevan.dsp.domain.vehicle.services.ServiceProcessor;
import com.melbevan.etis.runtime.apps.otx.utils.types.core.ListWrapper;
import com.melbevan.etis.runtime.mdx.Did;
import com.melbevan.etis.runtime.mdx.resolver.MdxResolutionException;
import com.melbevan.etis.runtime.services.vehicle.comms.core.data.DidValue;
import com.melbevan.etis.runtime.services.vehicle.comms.core.exception.NoSuchDataException;
import com.melbevan.etis.runtime.services.vehicle.comms.core.transaction.KeyedDataResponse;
import com.melbevan.etis.runtime.vci.j2534.api.J2534Exception;
import com.melbevan.etis.vehicle.manufacturer.VehicleManufacturer;
import com.melbevan.etis.vehicle.manufacturer.VehicleProgram;
import com.melbevan.fdt.application.core.iocontrol.DSPServiceUtils;
import com.melbevan.fdt.application.core.utils.CommandUtil;
import com.melbevan.fdt.application.core.utils.Common;
import com.melbevan.fdt.application.core.utils.DataErrorPopup;
import com.melbevan.fdt.application.core.utils.SimplePopupRunnable;
import com.melbevan.fdt.comms.ModuleController;
import com.melbevan.fdt.comms.exceptions.FdtCommsException;
import com.melbevan.fdt.comms.exceptions.NegativeResponsesException;
import com.melbevan.fdt.comms.exceptions.NoResponseException;
import com.melbevan.fdt.comms.services.FunctionalModuleServices;
import com.melbevan.fdt.hmi.core.application.AuthorLogUtil;
import com.melbevan.fdt.hmi.core.commands.CommandHelper;
import com.melbevan.fdt.hmi.core.device.DeviceHandlingResponse;
import com.melbevan.fdt.hmi.core.translation.Translator;
import com.melbevan.fdt.hmi.core.widgets.PropertyManager;
import com.melbevan.fdt.hmi.host.moduletoolbox.ToolboxManagerSingleton;
import com.melbevan.otx.api.complextool.command.GetSignal;
import com.melbevan.otx.api.complextool.exceptions.ComplexToolException;
import com.melbevan.otx.command.Command;
import com.melbevan.otx.command.invoker.CommandInvoker;
import com.melbevan.otx.resource.exception.ResourceException;
import com.melbevan.otx.services.application.command.GetBatonOwner;
import com.melbevan.otx.services.application.model.BatonOwner;
import com.melbevan.otx.services.deviceconnection.exception.BatteryVoltageException;
import com.melbevan.otx.services.user.config.SignalId;
import com.melbevan.otx.services.vehicle.VehicleData;
import com.melbevan.otx.services.vehicle.command.GetVehicleData;
import com.melbevan.otx.services.vehicle.model.Module;
import com.melbevan.otx.services.vehicle.model.Parameter;
import com.melbevan.otx.services.vehicle.model.Signal;
import com.melbevan.service.application.model.ApplicationState;
import com.melbevan.service.application.model.ApplicationStateSubtype;
import com.melbevan.service.application.model.Severity;
import com.melbevan.service.vehicle.topology.node.SpecificationCategory;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The statics below are class-wide, while pcmModule, unSupportedSpec and the responded flags
 * belong to each instance and are rewritten by the read methods.
 */
public class CommsServicesReadPCM extends CommsServices
{
	private static final transient Logger LOG = LoggerFactory.getLogger(CommsServicesReadPCM.class);
	/**
	 * Used only when Common.checkFakeConnection() is true, to return a made-up RPM from 0 to 4
	 * instead of reading a module.
	 */
	private static final Random RANDOM = new Random();
	/**
	 * Default key-state DID for non-JMC, non-MEB vehicles. getKeyStateDidAddress replaces it with
	 * a JMC or MEB DID where those apply.
	 */
	static final int KEYSTATE_DID = 62476;
	static final int MEB_KEYSTATE_DID = 11310;
	static final int JMC_GGDS_2_KEYSTATE_DID = 0x101;
	static final int JMC_GGDS_4_KEYSTATE_DID = 0x104;
	static final int JMC_GGDS4_V837_DID = 0x40D6;
	/**
	 * Holds the same value as JMC_GGDS_4_KEYSTATE_DID, so JMC modules with spec JMC_GGDS_3 and
	 * non-V837 JMC_GGDS_4 modules request the same DID.
	 */
	static final int JMC_GGDS_3_KEYSTATE_DID = 0x104;

	/**
	 * Static and mutable: getKeyStateModuleAndSetDiagSessionAddr can move it to the VW PCM or JMC
	 * SOBDM address, and from then on every instance reads key state, power pack, ignition and the
	 * hybrid signal from that node.
	 */
	private static int keyStateNodeAddr = 0x7e0;

	/**
	 * Nothing in this class assigns it after initialization. The data-neutral power-pack and
	 * ignition reads always target this address, even when keyStateNodeAddr has been moved.
	 */
	private static int pcmNodeAddress = 0x7e0;

	/**
	 * Has the same value as VW_PCM_NODE_ADDR. This one is returned as the request address for
	 * non-MEB VW vehicles, and the private copy is used for the module lookup in loadPCMModule.
	 */
	static final int VW_PCM_NODE_ADDRESS = 0x17FC0076;

	/**
	 * Key-state node for VW vehicles that report isMEBVehicle(), used both as the read address and
	 * in the data-neutral request.
	 */
	static final int VW_BCM_NODE_ADDRESS = 0x70E;

	private static final int VW_PCM_NODE_ADDR = 0x17FC0076;

	/**
	 * Used in place of any passed address whenever the vehicle program is JMC_V837.
	 */
	private static final int JMC_SOBDM_NODE_ADDR = 0x7E2;

	/**
	 * Log text shared by the RPM, power-pack and raw-value failures, so a log line with it does
	 * not by itself tell which read failed.
	 */
	static final String FAILED_RPM = "Failed to readRPMDID";

	/**
	 * Filled by loadKeyStateModuleContr. The read methods fetch their own controller, so this
	 * field only records the last one loaded.
	 */
	protected ModuleController moduleController = null;

	private Signal rpmSignal = null;

	/**
	 * Cached result of the module lookup in loadPCMModule. Once set it is never cleared here, so
	 * later calls skip the lookups.
	 */
	protected Module pcmModule = null;

	/**
	 * Sentinel results. Readings are zero or positive, so any negative value is a failure code
	 * that callers compare against these constants.
	 */
	static final int NORESPONSE_KEYSTATE_VAL = -1;

	static final int NEGATIVERESPONSE_KEYSTATE_VAL = -2;
	public static final int OTA_NEGATIVERESPONSE_RPM_VAL = -5;

	/**
	 * Returned when getKeyStateDidAddress could not pick a DID for the module spec. It is the same
	 * number that getConvertedValue returns for key-off.
	 */
	static final int UNSUPPORTED_SPEC_VALUE = 0;

	/**
	 * A read that ends with this value is retried once by readRPMModule and readDiagSessionValue.
	 * If the second attempt gives it again, CANCEL_DEVICE_RPM_VAL is returned instead.
	 */
	public static final int OK_RETRY_DEVICE_RPM_VAL = -300;
	public static final int CANCEL_DEVICE_RPM_VAL = -400;
	public static final int MDX_ERROR_RPM_VAL = -500;
	public static final int DATA_ERROR_RPM_VAL = -2000;

	/**
	 * Cleared at the start of getRPMKSM and set only when readRPMModule retries after an OK_RETRY
	 * device response, so callers can tell a retried reading.
	 */
	private boolean retryRPM = false;
	
	static final int HEV_DID_ADDRESS = 0xF49A;
	
	static final int RPM_ADDRESS = 0xF40C;

	static final int DIAG_SESSION_ADDRESS = 0xD100;

	static final int DIAG_SESSION_ADDRESS_JMC = 0xF197;

	static final int DIAG_SESSION_ADDRESS_VW = 0xF197;
	
	/**
	 * Static DID used by readDiagSessionFunctional. loadPCMModule sets it to 0 before each module
	 * lookup, and the lookup sets it to the default, JMC or VW DID when a module is found.
	 * readDiagSessionDid uses DIAG_SESSION_ADDRESS directly and ignores this field.
	 */
	private static int diagSessionAddress = DIAG_SESSION_ADDRESS;

	/**
	 * This flag and interestedModuleResponded are reset at the start of each diagnostic-session
	 * read and set from that read's responses, so they only describe the most recent read.
	 */
	private boolean atleastOneModuleResponded = false;

	/**
	 * Set by callers through setCurrentModuleUnderTest. readDiagSessionDid returns 1 only when
	 * this module is among the responders, and returns -1 while it is null.
	 */
	protected Module currentModuleUnderTest = null;

	private boolean interestedModuleResponded = false;

	static final int POWERPACK_DID = 0x599;

	/**
	 * Fallback in milliseconds for the keystate.retry.timeout property, read once per instance
	 * when retryTimeoutMs is initialized.
	 */
	private static final int DEFAULT_TIMEOUT = 500;

	/**
	 * Written by getKeyStateDidAddress on every call and read by readRPMDID and getKeystateValue.
	 * Those reads must therefore pick the DID first in the same pass, or they see the previous
	 * read's value.
	 */
	private boolean unSupportedSpec = false;
	
	static final int JMC_RPM_ADDRESS = 0x101;
	/**
	 * Delay before the single retry that readRPMModule makes after a no-response result.
	 */
	private long retryTimeoutMs = PropertyManager.getIntProperty("keystate.retry.timeout",DEFAULT_TIMEOUT);
	
	/**
	 * Searched for in the full stack-trace text by submitMdxDataIssue. Only MDX failures whose
	 * trace contains it are stored as fatal data errors.
	 */
	private static final String SERVICE_22_ERROR = "SERVICE[NUMBER='34']";

	/**
	 * The three manufacturer flags are static, so whichever instance was constructed last sets
	 * them for all. isMeb() drives the MEB decoding in getValue.
	 */
	private static boolean vw = false;
	
	private static boolean jmc = false;
	
	private static boolean meb = false;

	/**
	 * Compared ignoring case in getKeyStateDidAddress and getKeystateValue, but with an exact
	 * match in the switch of constructReadPidRequest.
	 */
	private static final String JMC_GGDS_4 = "JMC_GGDS_4";

	private static final String HEV_BATT_SIGNAL = "HEV_BATT_V";
	
	static final int HEV_DID = 0xF49A;
	
	/**
	 * Value that the decoders return to mean the key is on. Key-off decodes to 0.
	 */
	private static final int KEY_ON = 0x01;
	
	/**
	 * Raw first-byte value that means key on for JMC_V837 in getConvertedValue. getValue instead
	 * looks for the text "82" in the encoded value.
	 */
	private static final int JMC_V837_KEY_ON = 0x82;
	
	/**
	 * Reads the vehicle data once. All flags are cleared first so that a previous vehicle's flags
	 * cannot survive. VW and JMC exclude each other, but the MEB flag is set on its own, so a VW
	 * MEB vehicle ends with both vw and meb true.
	 */
	public CommsServicesReadPCM()
	{
		CommandInvoker invoker = CommandHelper.getCommandInvoker();
		VehicleData vehicleData = invoker.invoke(new GetVehicleData());
		LOG.info("Vehicle manufacturer is: {}",vehicleData.getVehicleManufacturer());

		resetManufacturerFlags();

		if(vehicleData.getVehicleManufacturer() == VehicleManufacturer.VW)
		{
			setVw(true);
		}
		else if (vehicleData.getVehicleManufacturer() == VehicleManufacturer.JMC)
		{
			setJmc(true);
		}

		if (vehicleData.isMEBVehicle())
		{
			setMeb(true);
		}
	}

	/**
	 * Returns false instead of throwing when the controller for keyStateNodeAddr cannot be built.
	 * The exception goes to DataErrorPopup and an author error snapshot before it is logged.
	 */
	protected boolean loadKeyStateModuleContr()
	{
		boolean moduleControllerLoaded = false;
		try
		{
			this.moduleController = getModuleController(keyStateNodeAddr);
			moduleControllerLoaded = true;
		}
		catch (FdtCommsException exc)
		{

			DataErrorPopup.setException(exc);
			try
			{
				AuthorLogUtil.createAuthorErrorLogSnapshot(getComplexToolApplication().getApplication(), "KSM: Couldn't load PCM", exc);
				// Only when the exception's cause's cause is a ResourceException is the failure
				// also stored as an application DATA_ERROR with the ODX subtype. If the complex
				// tool application cannot be reached, that is only logged.
				if (exc.getCause().getCause() instanceof ResourceException)
					AuthorLogUtil.storeApplicationError(getComplexToolApplication().getApplication(), exc, ApplicationState.DATA_ERROR, Severity.LOW, ApplicationStateSubtype.ODX);
			} catch (ComplexToolException e)
			{
				LOG.error("KSM: unable to get complex tool application.", e);
			}
			LOG.error("KSM: Couldn't load PCM", exc);
		}
		return moduleControllerLoaded;
	}

	public boolean isRetryRPM()
	{
		return retryRPM;
	}
	/**
	 * Returns true if the PCM module is loaded
	 */
	public boolean loadPCMModule()
	{
		// Data-neutral apps report success without looking anything up, so pcmModule may still be
		// null afterwards. getKeyStateScreenName relies on pcmModule.
		if (useDataNeutralSupport())
		{
			return true;
		}

		boolean pcmLoaded = true;
		// If pcmModule is null that it is not loaded
		if (pcmModule == null)
		{
			// The diagnostic-session DID is zeroed before each lookup, so a failed lookup leaves
			// it 0. For example, with no module at either address all three blocks run and the
			// method returns false with the DID at 0.
			setDiagSessionAddr(0x0);
			getKeyStateModuleAndSetDiagSessionAddr(keyStateNodeAddr);
		}

		// Second attempt at the fixed VW PCM address, made when the first lookup found nothing.
		if (pcmModule == null)
		{
			setDiagSessionAddr(0x0);
			getKeyStateModuleAndSetDiagSessionAddr(VW_PCM_NODE_ADDR);
		}

		if (pcmModule == null)
		{
			setDiagSessionAddr(0x0);
			LOG.info("There is no PCM module");
			pcmLoaded = false;
		}

		return pcmLoaded;
	}

	/**
	 * For JMC_V837 the given address is ignored and the SOBDM address is looked up. When a module
	 * is found it is cached in pcmModule and the static session DID and key-state node are set for
	 * the manufacturer. When nothing is found no state changes.
	 */
	private void getKeyStateModuleAndSetDiagSessionAddr(Integer ecuAddress)
	{
		CommandInvoker invoker = CommandHelper.getCommandInvoker();
		VehicleData vehicleData = invoker.invoke(new GetVehicleData());

		LOG.info("Vehicle manufacturer is: {}",vehicleData.getVehicleManufacturer());
	
		List<Integer> keyStateAddr = new ArrayList<>();

		if(vehicleData.getVehicleProgram() == VehicleProgram.JMC_V837){
			keyStateAddr.add(JMC_SOBDM_NODE_ADDR);
		}else{
			keyStateAddr.add(ecuAddress);
		}

		List<Module> modules = getModulesAndSystems().getModules(keyStateAddr);

		if (!modules.isEmpty())
		{
			pcmModule = modules.get(0);
			// Default DID set first. The JMC and VW branches below overwrite it, so other
			// manufacturers keep DIAG_SESSION_ADDRESS.
			setDiagSessionAddr(DIAG_SESSION_ADDRESS);

			if(vehicleData.getVehicleManufacturer() == VehicleManufacturer.JMC)
			{
				setDiagSessionAddr(DIAG_SESSION_ADDRESS_JMC);

				// Moves the static key-state node for every instance, so later legacy reads of
				// ignition and power pack go to the SOBDM.
				if(vehicleData.getVehicleProgram() == VehicleProgram.JMC_V837){
					setKeystateNodeAddr(JMC_SOBDM_NODE_ADDR);
				}

				LOG.info("JMC Diag Session Address is : {}" , getDiagSessionAddr());
			}
			else if (vehicleData.getVehicleManufacturer() == VehicleManufacturer.VW)
			{
				setKeystateNodeAddr(VW_PCM_NODE_ADDR);
				setDiagSessionAddr(DIAG_SESSION_ADDRESS_VW);
				LOG.info("VW Diag Session Address is : {}",getDiagSessionAddr());
			}
		}
	}
	
	private static void setDiagSessionAddr(int diagSessionAddr)
	{
		CommsServicesReadPCM.diagSessionAddress = diagSessionAddr;
	}
	
	public static int getDiagSessionAddr()
	{
		return diagSessionAddress;
	}
	
	public static int getPcmNodeAddr()
	{
		return pcmNodeAddress;
	}

	public static int getKeystateNodeAddr()
	{
		return keyStateNodeAddr;
	}

	/**
	 * Changes a static used by all instances and by the next getKeyStateNodeAddress call for
	 * non-VW, non-V837 vehicles.
	 */
	public static void setKeystateNodeAddr(int keystateNodeAddr)
	{
		keyStateNodeAddr = keystateNodeAddr;
	}

	/**
	 * Legacy key-state read through a ModuleController. The device connection is checked first,
	 * and a CANCEL returns CANCEL_DEVICE_RPM_VAL before anything is sent. The result is the
	 * decoded value, 0 for an unsupported spec or empty reply, or a negative code chosen from the
	 * exception type.
	 */
	private int readRPMDID()
	{
		int rpmVal = NORESPONSE_KEYSTATE_VAL;
		List<KeyedDataResponse<Did, DidValue>> list = null;

		DeviceHandlingResponse device = getComplexToolApplication().getDeviceConnection();
		setDeviceHandlingResponse(device);
		CommandInvoker invoker;
		VehicleData vehicleData;
		if (device == DeviceHandlingResponse.CANCEL)
		{
			return CANCEL_DEVICE_RPM_VAL;
		}

		invoker = CommandHelper.getCommandInvoker();
		vehicleData = invoker.invoke(new GetVehicleData());
		// Must run before the unSupportedSpec test below, because it resets that flag and sets it
		// again for this vehicle.
		int didAddressValue = getKeyStateDidAddress(vehicleData); //jmc specific 

		try
		{
            int ecuNodeAddress = getKeyStateNodeAddress(vehicleData); 

			ModuleController keyStateMc = getModuleController(ecuNodeAddress);

			list = keyStateMc.readDidByIdentifier(new Integer[] { didAddressValue });


			// An unsupported spec returns 0 even after a successful read, because the DID used was
			// only a fallback. A null or empty reply also returns 0.
			if (unSupportedSpec || (list == null || list.isEmpty()))
			{
				return UNSUPPORTED_SPEC_VALUE;
			}
			else
			{
				KeyedDataResponse<Did, DidValue> response = list.get(0);
				if (response != null && response.getDataKeys() != null)
				{
					// A reply that is null or has no data keys leaves rpmVal at
					// NORESPONSE_KEYSTATE_VAL.
					rpmVal = getRPMValueFromResponse(response);
				}
			}
		}
		catch (FdtCommsException e1)
		{
			// Negative responses map to -2, or to -5 when checkOTANegativeResponse recognises
			// them. No response maps to -1. An MDX resolution cause maps to -500 and is reported.
			// Any other failure is passed to handleDeviceLoss, which chooses -300 (retry) or -400
			// (cancel).
			if (e1 instanceof NegativeResponsesException)
			{
				rpmVal = NEGATIVERESPONSE_KEYSTATE_VAL;
				NegativeResponsesException negativeResponse = (NegativeResponsesException) e1;
				if(checkOTANegativeResponse(negativeResponse.getNegativeResponses()))
				{
					rpmVal = OTA_NEGATIVERESPONSE_RPM_VAL;
				}
			}
			else if (e1 instanceof NoResponseException)
			{
				rpmVal = NORESPONSE_KEYSTATE_VAL;
			}
			else
			{
				// checking for mdx resolution problems

				if (e1.getCause() instanceof MdxResolutionException)
				{
					rpmVal = MDX_ERROR_RPM_VAL;
					LOG.info("MDX error for data");
					submitMdxDataIssue(e1);

				}
				else
				{
					DeviceHandlingResponse devices = handleDeviceLoss(e1);
					if (devices == DeviceHandlingResponse.OK_RETRY)
					{
						rpmVal = OK_RETRY_DEVICE_RPM_VAL;
					}
					else
					{
						rpmVal = CANCEL_DEVICE_RPM_VAL;
					}
				}
			}
			LOG.error(FAILED_RPM, e1);
		}

		return rpmVal;
	}

	/**
	 * Data-neutral power-pack read from pcmNodeAddress. It returns 0 if no matching result arrives
	 * or the read throws, and NORESPONSE_KEYSTATE_VAL when the module answers requestOutOfRange.
	 */
	public int getPWRPACKDIDValue()
	{
	
		int powerPackValue = 0;
		try {

			ServiceProcessor serviceProcessor = ServiceHelper.getService(ServiceProcessor.class);
			ReadMultiplePIDsInput readMultiplePIDsInput = new ReadMultiplePIDsInput(false);
			
			readMultiplePIDsInput.addReadPIDInputData(VehicleNetwork.HS,SpecificationCategory.GGDS,pcmNodeAddress,POWERPACK_DID);
			serviceProcessor.readPIDByIdentifier(readMultiplePIDsInput);
			for(DSPReadPIDData readPidData : serviceProcessor.getReadPIDData()) 
			{
					if(readPidData.getPIDAddress() == POWERPACK_DID)
					{
						if(readPidData.getUnitValue() != null) 
						{
							// The first raw byte is read as a signed Java byte, and the round trip
							// through its decimal text keeps that sign: 0x03 gives 3, 0x80 gives
							// -128.
							Byte powerPack = ByteBuffer.wrap(readPidData.getRawByte()).get();
							powerPackValue = Integer.parseInt(Byte.toString(powerPack));
						}
						else if(readPidData.getNRC() != null && readPidData.getNRC().name().equals("requestOutOfRange")) 
						{
							powerPackValue = NORESPONSE_KEYSTATE_VAL;
						}
					}
			}
		}
		catch (VehicleCommsException vehicleCommsException)
		{
			LOG.error("get DID value failed",vehicleCommsException);
		}
		return powerPackValue;
		
	}

	/**
	 * Chooses the DID for the key-state read and, as a side effect, resets and sets
	 * unSupportedSpec. Non-JMC vehicles get KEYSTATE_DID. JMC vehicles get a DID matched to the
	 * spec of the module at the key-state node; for example, a JMC_V837 vehicle whose module spec
	 * is JMC_GGDS_4 gets JMC_GGDS4_V837_DID.
	 */
	private int getKeyStateDidAddress(VehicleData vehicleData)
	{
		unSupportedSpec = false;
		int didAddress = KEYSTATE_DID;

		if(vehicleData.getVehicleManufacturer() ==  VehicleManufacturer.JMC){

		int nodeAddr = getKeyStateNodeAddress(vehicleData);

		// Fallback that stays in place when the spec is unknown or the module is missing. In those
		// cases the flag below tells the callers to report UNSUPPORTED_SPEC_VALUE.
		didAddress = JMC_RPM_ADDRESS;

		Module module = getModule(nodeAddr);

		if (module != null)
		{
			if (module.getSpec().equalsIgnoreCase("JMC_GGDS_2"))
			{
				didAddress = JMC_GGDS_2_KEYSTATE_DID;
			}
			else if (module.getSpec().equalsIgnoreCase("JMC_GGDS_3"))
			{
				didAddress = JMC_GGDS_3_KEYSTATE_DID;
			}
			else if (module.getSpec().equalsIgnoreCase(JMC_GGDS_4))
			{
				if(vehicleData.getVehicleProgram() == VehicleProgram.JMC_V837)
				{
					didAddress = JMC_GGDS4_V837_DID;
				}
				else
				{
					didAddress = JMC_GGDS_4_KEYSTATE_DID;
				}
			}
			else
			{
				LOG.info("Unsupported Specification category for the module spec");
				unSupportedSpec = true;
			}
		}
		else
		{
			LOG.info("PCM module is not present");
				unSupportedSpec = true;
			}
		} 

		// Checked last, so an MEB vehicle always uses MEB_KEYSTATE_DID whatever the branch above
		// chose. The unSupportedSpec flag is left as that branch set it.
		if(vehicleData.isMEBVehicle())
		{
			didAddress = MEB_KEYSTATE_DID;
		}
		return didAddress;
	}

	/**
	 * Returns the first module found at the address, or null when the lookup is empty.
	 */
	private Module getModule(int nodeAddress)
	{
		Module module = null;

		List<Integer> keyStateAddr = new ArrayList<>();

		keyStateAddr.add(nodeAddress);

		List<Module> modules = getModulesAndSystems().getModules(keyStateAddr);

		if (!modules.isEmpty())
		{
			module = modules.get(0);
		}

		return module;
	}

	/**
	 * VW vehicles use a fixed node (BCM for MEB, PCM otherwise) and JMC_V837 uses the SOBDM. All
	 * others fall back to the static keyStateNodeAddr, which loadPCMModule may have changed.
	 */
	public int getKeyStateNodeAddress(VehicleData vehicleData)
	{
		if (vehicleData.getVehicleManufacturer() == VehicleManufacturer.VW)
		{
		    if (vehicleData.isMEBVehicle()) {
                return VW_BCM_NODE_ADDRESS;
            }
            return VW_PCM_NODE_ADDRESS;
	    }
		else if (vehicleData.getVehicleProgram() == VehicleProgram.JMC_V837){
			return JMC_SOBDM_NODE_ADDR;
	} 
	return keyStateNodeAddr;
	
	}

	/**
	 * Legacy power-pack read. It always uses the static keyStateNodeAddr and has no OTA or
	 * unsupported-spec checks. The same failure codes as readRPMDID are used, and the value is
	 * decoded as plain hex without the RPM scaling.
	 */
	public int readPowerPackDID()
	{
	
		int powerPackValue = NORESPONSE_KEYSTATE_VAL;

		DeviceHandlingResponse device = getComplexToolApplication().getDeviceConnection();
		setDeviceHandlingResponse(device);

		if (device == DeviceHandlingResponse.CANCEL)
		{
			return CANCEL_DEVICE_RPM_VAL;
		}
		
			try
			{
				ModuleController keyStateMc = getModuleController(keyStateNodeAddr);

				List<KeyedDataResponse<Did, DidValue>> list = keyStateMc.readDidByIdentifier(new Integer[] { POWERPACK_DID });

				if (list != null && !list.isEmpty())
				{
					KeyedDataResponse<Did, DidValue> response = list.get(0);

					if (response != null && response.getDataKeys() != null)
					{
						powerPackValue = getPowerPackValueFromResponse(response);
					}
				}

			}
			catch (FdtCommsException e1)
			{
				if (e1 instanceof NegativeResponsesException)
				{
					powerPackValue = NEGATIVERESPONSE_KEYSTATE_VAL;
				}
				else if (e1 instanceof NoResponseException)
				{
					powerPackValue = NORESPONSE_KEYSTATE_VAL;
				}
				else
				{
					// checking for mdx resolution problems

					if (e1.getCause() instanceof MdxResolutionException)
					{
						powerPackValue = MDX_ERROR_RPM_VAL;
						LOG.info("MDX error for data");
						submitMdxDataIssue(e1);

					}
					else
					{
						DeviceHandlingResponse devices = handleDeviceLoss(e1);
						if (devices == DeviceHandlingResponse.OK_RETRY)
						{
							powerPackValue = OK_RETRY_DEVICE_RPM_VAL;
						}
						else
						{
							powerPackValue = CANCEL_DEVICE_RPM_VAL;
						}
					}
				}
				LOG.error(FAILED_RPM, e1);
			}

		LOG.info("PowerPackvalue is : " + powerPackValue);

		return powerPackValue;
	}
	
	/**
	 * Any exception from the hybrid read, checked or not, counts as non-hybrid.
	 */
	public boolean determineHybrid()
	{
		try
		{
		  return hybridDidRead();
		}
		catch (Exception e)
		{
			LOG.info("An issue occurred in checking if vehicle is hybrid…Marking vehicle as non hybrid",e);
			return false;
		}
	}
	
	/**
	 * Builds a GetSignal request for HEV_DID on the module at keyStateNodeAddr, owned by the
	 * current baton owner's application. It returns true only when a signal comes back whose id
	 * matches HEV_BATT_SIGNAL, ignoring case.
	 */
	private boolean readSignal()
	{
		CommandInvoker invoker = CommandHelper.getCommandInvoker();
		BatonOwner batonOwner = invoker.invoke(new GetBatonOwner());
		SignalId signalId = new SignalId(keyStateNodeAddr, HEV_DID, HEV_BATT_SIGNAL, 16, 31);
		GetSignal command = new GetSignal(signalId.getDidId(), signalId, getModule(keyStateNodeAddr), batonOwner.getApplication());
		Signal signal = CommandUtil.invokeCommand(command);
		if (signal != null && signal.getSignalId().equalsIgnoreCase(HEV_BATT_SIGNAL))
		{
			return true;
		}
		return false;
	
	}
	
	/**
	 * The vehicle counts as hybrid only when the key-state node gives a positive reply with data
	 * for HEV_DID. An empty list, a non-positive reply or an FdtCommsException all yield false.
	 * Runtime exceptions reach determineHybrid.
	 */
	private boolean hybridDidRead()
	{
		VehicleData vehicleData = null;
		List<KeyedDataResponse<Did, DidValue>> list = null;
		CommandInvoker invoker = CommandHelper.getCommandInvoker();
		vehicleData = invoker.invoke(new GetVehicleData());
		try
		{
			ModuleController keyStateMc = getModuleController(getKeyStateNodeAddress(vehicleData));
			list = keyStateMc.readDidByIdentifier(new Integer[] { HEV_DID });
			if ((list == null || list.isEmpty()))
			{
				LOG.info("Negative/No response for F49A Did");
				return false;
			}
			else
			{
				KeyedDataResponse<Did, DidValue> response = list.get(0);
				if (response != null && response.getDataKeys() != null && response.isPositive())
				{
					LOG.info("Positive response for F49A Did");
					return true;
				}
			}

		}
		catch (FdtCommsException e1)
		{
			LOG.info("Did Read F49A Failed And Its Non Hybrid Vehicle",e1);
			return false;
		}

		LOG.info("Negative/No response for F49A Did");
		return false;
	}

	/*
	 * Custom get operation for read DID value for Keystate module.
	 */
	private int readKeyStateDIDService()
	{
		// Data-neutral key-state read. The DID is chosen first because that sets unSupportedSpec,
		// which getKeystateValue reads. The request then goes to the module at the key-state node,
		// and each returned PID is validated. When several PIDs return, the last one decides the
		// value. With no PID data the result stays NORESPONSE_KEYSTATE_VAL.
		ServiceProcessor serviceProcessor = ServiceHelper.getService(ServiceProcessor.class);
		int rpmValue = NORESPONSE_KEYSTATE_VAL;
		CommandInvoker invoker = CommandHelper.getCommandInvoker();
		VehicleData vehicleData = invoker.invoke(new GetVehicleData());
		int didAddressValue = getKeyStateDidAddress(vehicleData); // jmc specific
		List<DSPReadPIDData> readPidDataList;
		try {
			Module module =getModule(getKeyStateNodeAddress(vehicleData));
			serviceProcessor.readPIDByIdentifier(constructReadPidRequest(vehicleData, didAddressValue,module));
			readPidDataList = serviceProcessor.getReadPIDData();
			// Locks the list object that the service processor returned while iterating over it.
			synchronized (readPidDataList) 
			{
				for (DSPReadPIDData readPidData : readPidDataList) 
				{
					// A non-success NRC that checkIfOTANRC accepts ends the read at once with
					// OTA_NEGATIVERESPONSE_RPM_VAL. Other NRCs fall through to
					// validateKeyStateLevel.
					if (readPidData.getNRC() != null && !readPidData.getNRC().name().equalsIgnoreCase("success"))
					{
						if(checkIfOTANRC(readPidData.getNRC().getCode()))
						{
							return OTA_NEGATIVERESPONSE_RPM_VAL;
						}
					}	
					rpmValue = validateKeyStateLevel(vehicleData, readPidData, module, didAddressValue );
				}
			} 
		} catch (VehicleCommsException vehicleCommsException) {
			// Exceptions are turned into sentinel codes by the message and type of their cause, so
			// callers get a number instead of an exception.
			rpmValue = getRPMAndlogException(vehicleCommsException);
			LOG.error(FAILED_RPM, vehicleCommsException);
		}
		return rpmValue;
	}

	/**
	 * Turns one PID result into a key-state value. A PID whose address differs from the requested
	 * DID leaves the starting value -1.
	 */
	private int validateKeyStateLevel(VehicleData vehicleData, DSPReadPIDData readPidData, Module module,
			int didAddressValue) {
		int rpmValue = NORESPONSE_KEYSTATE_VAL;
		int keyOn = -1;
		// MEB vehicles only report on or off. A matching PID decodes its first byte to 1 or 0. A
		// missing converted value or a requestOutOfRange NRC is treated as KEY_ON, not as a
		// failure.
		if(vehicleData.isMEBVehicle())
		{
			if(readPidData.getConvertedValue() != null && (readPidData.getNRC() == null || !readPidData.getNRC().name().equals("requestOutOfRange")))
			{
				if (readPidData.getPIDAddress() == didAddressValue) {
					keyOn = getConvertedValue(readPidData,vehicleData);
				}
			}
			else
			{
				keyOn = KEY_ON;
			}
			String message = "Converted value of RPM is : " + keyOn;
			LOG.info(message);
			AuthorLogUtil
					.createAuthorLogInfo(getApplication(),message);
			return keyOn;
		}
		// For other vehicles, a missing converted value or requestOutOfRange gives
		// NEGATIVERESPONSE_KEYSTATE_VAL.
		if (readPidData.getConvertedValue() != null &&  (readPidData.getNRC() == null || !readPidData.getNRC().name().equals("requestOutOfRange")))
		{
			if (readPidData.getPIDAddress() == didAddressValue) {
				rpmValue = getKeystateValue(readPidData, module, vehicleData);
			}
		} else {
			rpmValue = NEGATIVERESPONSE_KEYSTATE_VAL;
			LOG.info("Negative response RPM value is : " + rpmValue);
		}
		return rpmValue;
	}

	/**
	 * Returns 0 when the spec was unsupported. JMC_GGDS_4 modules decode their first raw byte to 1
	 * or 0. Others take the converted value truncated toward zero, so 812.75 gives 812. The value
	 * is also written to the author log.
	 */
	private int getKeystateValue(DSPReadPIDData readPidData, Module module, VehicleData vehicleData) {
		int rpmValue;
		if (unSupportedSpec) 
		{
			rpmValue = UNSUPPORTED_SPEC_VALUE;
			LOG.info("Unsupported specification for the module spec or PCM module is not present, default RPM value: "+ rpmValue);
			return rpmValue;
		}
		if (module != null && module.getSpec().equalsIgnoreCase(JMC_GGDS_4))
		{
			rpmValue = getConvertedValue(readPidData, vehicleData);
		}
		else
		{
			rpmValue = Double.valueOf(readPidData.getConvertedValue()).intValue();
		}
		String message = "Converted value of RPM is : " + rpmValue;
		LOG.info(message);
		AuthorLogUtil.createAuthorLogInfo(getApplication(), message);
		return rpmValue;
	}

/**
 * Checks are made in order: the "Unable to obtain device connection" text gives cancel, the
 * channel-in-use text shows a reconnect popup and asks for a retry, and a J2534 or battery-voltage
 * cause goes to handleDeviceLoss. A null cause or anything else gives NORESPONSE_KEYSTATE_VAL.
 * Because the message tests come first, a J2534 cause carrying the channel-in-use text gets the
 * popup, not handleDeviceLoss.
 */
private int getRPMAndlogException(VehicleCommsException vehicleCommsException) {
	int rpmValue;
	if (vehicleCommsException.getCause() != null && vehicleCommsException.getCause().getMessage().contains("Unable to obtain device connection"))
	{
		rpmValue = CANCEL_DEVICE_RPM_VAL;
		LOG.info("Unable to obtain device connection, default RPM value : " + rpmValue);
	}
	else if (vehicleCommsException.getCause() != null && vehicleCommsException.getCause().getMessage().contains("[J2534_ERROR:ERR_CHANNEL_IN_USE]"))
	{
		String[] messages = new String[] { Translator.getMessage("disconnect.and.reconnect.vci.device") };
		/* Popup to disconnect and Reconnect vci device */
		SimplePopupRunnable.showPopup(Translator.getMessage("disconnect.and.reconnect.vci.device.title"), messages, "fdt.continue" , true);
		rpmValue =OK_RETRY_DEVICE_RPM_VAL;
	}
	else if (vehicleCommsException.getCause() != null && (vehicleCommsException.getCause() instanceof J2534Exception || vehicleCommsException.getCause() instanceof BatteryVoltageException))
	{
		FdtCommsException exception = vehicleCommsException;
		// A battery-voltage cause is wrapped in a new FdtCommsException so that handleDeviceLoss
		// receives an exception whose direct cause is the battery exception.
		if (vehicleCommsException.getCause() instanceof BatteryVoltageException)  {
			exception = new FdtCommsException("J2534Exception", vehicleCommsException.getCause());
		}
		DeviceHandlingResponse devices = handleDeviceLoss(exception);
		if (devices == DeviceHandlingResponse.OK_RETRY)
		{
			rpmValue =OK_RETRY_DEVICE_RPM_VAL;
			LOG.info("Retry RPM value : " + rpmValue);
		}
		else
		{
			rpmValue =CANCEL_DEVICE_RPM_VAL;
			LOG.info("User does not want to retry, default RPM value : " + rpmValue);
		}
	}
	else {
		rpmValue = NORESPONSE_KEYSTATE_VAL;
	}
	return rpmValue;
}

	/**
	 * Builds a request with exactly one entry. For JMC vehicles whose key-state module was found,
	 * the spec of that entry (index 0) is replaced using an exact match on the module spec:
	 * JMC_GGDS_3, JMC_GGDS_4, or JMC_GGDS_2 for any other text.
	 */
	@SuppressFBWarnings("UC_USELESS_CONDITION")
	private ReadMultiplePIDsInput constructReadPidRequest(VehicleData vehicleData, int didAddressValue, Module module)
	{
		ReadMultiplePIDsInput readMultiplePIDsInput = new ReadMultiplePIDsInput(false);
		addreadMultiplePIDsInput(didAddressValue, vehicleData, readMultiplePIDsInput);
		if(module!=null && vehicleData.isJMCVehicle()) {
		switch (module.getSpec()) {
		case "JMC_GGDS_3":
			readMultiplePIDsInput.getAllModuleData().get(0).setSpec(SpecificationCategory.JMC_GGDS_3);
			break;
		case JMC_GGDS_4:
			readMultiplePIDsInput.getAllModuleData().get(0).setSpec(SpecificationCategory.JMC_GGDS_4);
			break;
		default:
			readMultiplePIDsInput.getAllModuleData().get(0).setSpec(SpecificationCategory.JMC_GGDS_2);
			}
		}
		return  readMultiplePIDsInput;
	}

/**
 * All entries go on the HS network. VW MEB uses the BCM with VW_GGDS_2, other VW uses the PCM with
 * VW_GGDS, and everyone else uses GGDS at getKeyStateNodeAddress.
 */
private void addreadMultiplePIDsInput(int didAddressValue, VehicleData vehicleData,
			ReadMultiplePIDsInput readMultiplePIDsInput) {
		if (vehicleData.getVehicleManufacturer() == VehicleManufacturer.VW)
		{
		    if (vehicleData.isMEBVehicle()) {
                readMultiplePIDsInput.addReadPIDInputData(VehicleNetwork.HS, SpecificationCategory.VW_GGDS_2, VW_BCM_NODE_ADDRESS, didAddressValue);
		    }
		    else
		    {
			readMultiplePIDsInput.addReadPIDInputData(VehicleNetwork.HS, SpecificationCategory.VW_GGDS, VW_PCM_NODE_ADDRESS, didAddressValue);
		    }
		} else {
			readMultiplePIDsInput.addReadPIDInputData(VehicleNetwork.HS,SpecificationCategory.GGDS,getKeyStateNodeAddress(vehicleData)
					,didAddressValue);
		}
	}

	public int getDiagSessionValue()
	{
		return readDiagSessionValue(0);
	}

	/**
	 * Only data-neutral apps read anything; others get NORESPONSE_KEYSTATE_VAL. An OK_RETRY result
	 * on the first attempt (retryCount 0) calls this method again with 1, and a second OK_RETRY
	 * becomes CANCEL_DEVICE_RPM_VAL, so at most two reads happen.
	 */
	public int readDiagSessionValue(int retryCount)
	{
		int diagSessionValue = NORESPONSE_KEYSTATE_VAL; 
		if(useDataNeutralSupport())
		{
			diagSessionValue =  readDiagSessionDid();

		}	
		else
		{
			LOG.info("Diag session read for other apps needs to be handled");
		}
		if(diagSessionValue == OK_RETRY_DEVICE_RPM_VAL)
		{
			if(retryCount==0)
			{
				diagSessionValue=readDiagSessionValue(1);	
			}
			else
			{
				diagSessionValue=CANCEL_DEVICE_RPM_VAL;
				LOG.info("Read Diag Session retry is failed, Setting diag session value as : CANCEL_DEVICE_RPM_VAL ("+CANCEL_DEVICE_RPM_VAL+")");
			}
		}
		return diagSessionValue;
	}

	/**
	 * Sends one functional request for DIAG_SESSION_ADDRESS to every module in the topology. It
	 * then uses the service processor's responded set to decide whether currentModuleUnderTest
	 * answered (1) or not (-1), and updates the toolbox list of modules that did not respond.
	 * Device and connection failures become the same sentinel codes as the RPM reads, and any
	 * other failure keeps -1.
	 */
	public int readDiagSessionDid()
	{	
		LOG.info("Entered readDiagSessionDid");
		ServiceProcessor serviceProcessor = ServiceHelper.getService(ServiceProcessor.class);
		int diagSessionValue = NORESPONSE_KEYSTATE_VAL;
		CommandInvoker invoker = CommandHelper.getCommandInvoker();
		atleastOneModuleResponded = false;
		interestedModuleResponded = false;
		FuncReadPIDCommand funcReadPIDCommand = new FuncReadPIDCommand();
		try
		{
			ListWrapper<Module> selectedModules = getModulesAndSystems().getAllModules().getValue();
			for (Module module : selectedModules)
			{
				// The spec is GGDS only when the module spec text equals GGDS exactly; every other
				// spec is requested as GDS.
				funcReadPIDCommand.addModuleForPIDRequest(DSPServiceUtils.getVehicleNetworkValue(Common.getModuleNetworkType(module.getNodeAddress())),module.getNodeAddress(),module.getSpec().equals(SpecificationCategory.GGDS.toString()) ?  SpecificationCategory.GGDS: SpecificationCategory.GDS, DIAG_SESSION_ADDRESS);

			}

			List<DSPReadPIDData> readPIDData = invoker.invoke(funcReadPIDCommand);

			// The inner loop only writes a debug line for the first matching PID result; it does
			// not change the outcome.
			for (Module module : selectedModules)
			{
				for(DSPReadPIDData pidData:readPIDData)
				{
					if (pidData.getPIDAddress() == DIAG_SESSION_ADDRESS && pidData.getModuleAddr() == module.getNodeAddress())
					{
						LOG.debug("readRealTimeCurrentFunctional - Module:{},converted:{},Raw{}",pidData.getModuleAddr(),pidData.getConvertedValue(),pidData.getRawByte());
						break;
					}
				}			
			
				// Only the module under test is added to the not-responded list.
				// checkIfModuleResponded removes it again if the responded set contains it.
				if(!serviceProcessor.isModuleResponded(module.getNodeAddress(), false) && currentModuleUnderTest != null && currentModuleUnderTest.getNodeAddress() == module.getNodeAddress())
				{
					ToolboxManagerSingleton.getInstance().getNotRespondedModulesList().add(module.getNodeAddress());
				}
			}

			// Depends on the ServiceProcessor service being a ServiceProcessorImpl, because the
			// responded node set is only reachable through that class.
			Set<Integer> respondedModules = ((ServiceProcessorImpl) serviceProcessor).getRespondedModuleNodes();
			
			for (int moduleAddress : respondedModules) 
			{
				LOG.debug("moduleAddress"+moduleAddress);
			}

			if (currentModuleUnderTest != null)
				diagSessionValue = checkIfModuleResponded(currentModuleUnderTest, respondedModules);

			if (!respondedModules.isEmpty())
			{
				atleastOneModuleResponded = true;
			}

			// When no module under test is set, interestedModuleResponded stays false, so any
			// response from any module shows the not-responding popup.
			if (atleastOneModuleResponded && !interestedModuleResponded)
			{
				showModuleNotRespondingPopup();
			}

		}
		catch (VehicleCommsException vehicleCommsException)
		{
			if (vehicleCommsException.getCause() != null && vehicleCommsException.getCause().getMessage().contains("Unable to obtain device connection"))
			{
				diagSessionValue = CANCEL_DEVICE_RPM_VAL;
			}
			else if (vehicleCommsException.getCause() != null && vehicleCommsException.getCause().getMessage().contains("[J2534_ERROR:ERR_CHANNEL_IN_USE]"))
			{
				String[] messages = new String[] { Translator.getMessage("disconnect.and.reconnect.vci.device") };
				/* Popup to disconnect and Reconnect vci device */
				SimplePopupRunnable.showPopup(Translator.getMessage("disconnect.and.reconnect.vci.device.title"), messages, "fdt.continue", true);
				diagSessionValue = OK_RETRY_DEVICE_RPM_VAL;
			}
			else if (vehicleCommsException.getCause() != null && (vehicleCommsException.getCause() instanceof J2534Exception || vehicleCommsException.getCause() instanceof BatteryVoltageException))
			{
				FdtCommsException exception = vehicleCommsException;
				if (vehicleCommsException.getCause() instanceof BatteryVoltageException)  {
					exception = new FdtCommsException("J2534Exception", vehicleCommsException.getCause());
				}
				DeviceHandlingResponse devices = handleDeviceLoss(exception);
				if (devices == DeviceHandlingResponse.OK_RETRY)
				{
					diagSessionValue = OK_RETRY_DEVICE_RPM_VAL;
				}
				else
				{
					diagSessionValue = CANCEL_DEVICE_RPM_VAL;
				}
			}
			LOG.error("Unable to read Diag Session", vehicleCommsException);
			try
			{
				AuthorLogUtil.createAuthorLogInfo(getComplexToolApplication().getApplication(), "Unable to read Diag Session");
			}
			catch (ComplexToolException e)
			{
				LOG.error("KSM: unable to get complex tool application.", e);
			}
		}
		return diagSessionValue;
	}

	private void showModuleNotRespondingPopup()
	{
		String[] messages = new String[] { Translator.getMessage("selftest.test.module.not.responding") };
		SimplePopupRunnable.showPopup(Translator.getMessage("selftest.module.not.responding"), messages, "fdt.ok", true);
	}

	/**
	 * Returns 1 and sets interestedModuleResponded when the module's address is in the set,
	 * otherwise -1. A null set counts as no response. The flag is never cleared here, so callers
	 * reset it before each read.
	 */
	private int checkIfModuleResponded(Module moduleForTest, Set<Integer> respondedModules)
	{
		int responseValue = NORESPONSE_KEYSTATE_VAL;

		if (respondedModules != null && respondedModules.contains(moduleForTest.getNodeAddress()))
		{
			LOG.info("The module " + moduleForTest.getAcronym() + " is present in the responded List");
			responseValue = 1;
			interestedModuleResponded = true;
			if(ToolboxManagerSingleton.getInstance().getNotRespondedModulesList().contains(moduleForTest.getNodeAddress()))
			{
				// removeAll with a one-element list drops every copy of the address, not only the
				// first.
				ToolboxManagerSingleton.getInstance().getNotRespondedModulesList().removeAll(Arrays.asList(moduleForTest.getNodeAddress()));
			}
		}

		return responseValue;

	}

	public boolean isAtleastOneModuleResponded()
	{
		return atleastOneModuleResponded;
	}

	public boolean isInterestedModuleResponded()
	{
		return interestedModuleResponded;
	}
	
	/**
	 * readIgnitionPid : Reads the ignition PID.
	 * 
	 * @param retryCount 0 on the first attempt, 1 on the retry
	 * @return the ignition state
	 */
	public IgnitionState readIgnitionPid(int retryCount)
	{
		// A fake connection always reports ON, and data-neutral apps go to
		// readIgnitionPidDataneutral, which ignores retryCount.
		if (Common.checkFakeConnection())
		{
			return IgnitionState.ON;
		}
		if(useDataNeutralSupport())
		{
			return readIgnitionPidDataneutral();
		}
		IgnitionState ignState = IgnitionState.NO_RESPONSE;
		// Read ignition.
	
		List<KeyedDataResponse<Did, DidValue>> ignitionValue = null;
		try
		{
			ModuleController keyStateMc = getModuleController(keyStateNodeAddr);

			// Reads from the static key-state node. An empty or null reply leaves NO_RESPONSE.
			ignitionValue = keyStateMc.readDidByIdentifier(new Integer[] { 0xA45F });

			if (ignitionValue != null && !ignitionValue.isEmpty())
			{
				ignState = getIgnitionPidResponse(ignitionValue);
			}
		}
		catch (FdtCommsException e)
		{
			LOG.error("get DID value failed", e);

			// An OTA negative response returns before handleDeviceLoss is called. Every other
			// failure, including no response, is first passed to handleDeviceLoss.
			if(e instanceof NegativeResponsesException)
			{
				NegativeResponsesException negativeResponse = (NegativeResponsesException) e;
				if(checkOTANegativeResponse(negativeResponse.getNegativeResponses()))
				{
					return IgnitionState.OTA_NEGATIVE_RESPONSE;
				}
			}
			DeviceHandlingResponse device = handleDeviceLoss(e);

			boolean isDeviceConnected = (device == DeviceHandlingResponse.OK_RETRY) ? true : false;
			// An OK_RETRY on the first attempt reads once more with retryCount 1. A second failure
			// falls to the mapping below, where an MDX cause gives null, so callers must handle a
			// null state.
			if (isDeviceConnected && (retryCount == 0))
			{
				ignState = readIgnitionPid(1);
			}
			else {
				if (e instanceof NoResponseException)
				{
					ignState = IgnitionState.NO_RESPONSE;
				}
				else if (e.getCause() instanceof MdxResolutionException)
				{
					ignState = null;
					submitMdxDataIssue(e);
				}
				else
				{
					ignState = IgnitionState.NEGATIVE_RESPONSE;
				}
			}
		}

		return ignState;
	}
	
	/**
	 * Takes the raw bytes of the first reply, packs them into an int with bytesToLong and reports
	 * ON if any bit of the keyOn mask is set. A null reply or missing data keys gives raw 0 and so
	 * OFF. If the author log cannot be written, OFF is returned even when the bits were set.
	 */
	private IgnitionState getIgnitionPidResponse(List<KeyedDataResponse<Did, DidValue>> responseList)
	{
		IgnitionState ignState = IgnitionState.OFF;
		long rawValue = 0;
		KeyedDataResponse<Did, DidValue> response = responseList.get(0);
		if (response != null && response.getDataKeys() != null)
		{
			rawValue = bytesToLong(getRawValueFromResponse(response));
		}
		// Bits that indicate the key is on
		long keyOn = -1107296256;
		try
		{

			if((rawValue & keyOn)!=0) 
			{
				ignState = IgnitionState.ON;
				AuthorLogUtil.createAuthorLogInfo(getComplexToolApplication().getApplication(), "KSM: Ignition state is on.");
			}
			else
			{
				ignState = IgnitionState.OFF;
				AuthorLogUtil.createAuthorLogInfo(getComplexToolApplication().getApplication(), "KSM: Ignition state is off.");
			}
		}
		catch (ComplexToolException e)
		{
			LOG.error("KSM: unable to get complex tool application.", e);
			ignState = IgnitionState.OFF;
		}
		return ignState;
	}
	/**
	 * Data-neutral ignition read from pcmNodeAddress. A requestOutOfRange NRC on any result
	 * returns NEGATIVE_RESPONSE at once. The first matching PID returns ON or OFF by the same mask
	 * test. Any exception gives NEGATIVE_RESPONSE, and no matching PID gives NO_RESPONSE.
	 */
	public IgnitionState readIgnitionPidDataneutral()
	{
		IgnitionState ignState = IgnitionState.NO_RESPONSE;
		long rawValue = 0;
		try {

			ServiceProcessor serviceProcessor = ServiceHelper.getService(ServiceProcessor.class);
			ReadMultiplePIDsInput readMultiplePIDsInput = new ReadMultiplePIDsInput(false);
			
			readMultiplePIDsInput.addReadPIDInputData(VehicleNetwork.HS,SpecificationCategory.GGDS,pcmNodeAddress,0xA45F);
			serviceProcessor.readPIDByIdentifier(readMultiplePIDsInput);
			
			for(DSPReadPIDData readPidData : serviceProcessor.getReadPIDData()) 
			{
					if(readPidData.getNRC() != null && readPidData.getNRC().name().equals("requestOutOfRange"))
					{
						return IgnitionState.NEGATIVE_RESPONSE;
					}
					if(readPidData.getPIDAddress() == 0xA45F)
					{
						rawValue = bytesToLong(readPidData.getRawByte());
						long keyOn = -1107296256;
						try
						{

							if((rawValue & keyOn)!=0) 
							{
								ignState = IgnitionState.ON;
								AuthorLogUtil.createAuthorLogInfo(getComplexToolApplication().getApplication(), "KSM: Ignition state is on.");
							}
							else
							{
								ignState = IgnitionState.OFF;
								AuthorLogUtil.createAuthorLogInfo(getComplexToolApplication().getApplication(), "KSM: Ignition state is off.");
							}
							return ignState;
						}
						catch (ComplexToolException e)
						{
							// When the author log cannot be written the loop continues, so the
							// method can still end with NO_RESPONSE although a state was decoded.
							LOG.error("KSM: unable to get complex tool application.", e);
						}
					}
			}
		}
		catch (Exception vehicleCommsException) 
		{
			LOG.error("get DID value failed",vehicleCommsException);
			return IgnitionState.NEGATIVE_RESPONSE;
		}
		return IgnitionState.NO_RESPONSE;
	}

	/**
	 * Packs bytes big-endian into an int despite the name, and expects exactly four:
	 * {0x00,0x00,0x01,0x02} gives 258. Fewer bytes make getInt throw BufferUnderflowException
	 * after flip, and more make put throw BufferOverflowException.
	 */
	public int bytesToLong(byte[] bytes) {
		ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES);
		buffer.put(bytes);
		buffer.flip();
		return buffer.getInt();
	}

	/**
	 * Decodes every non-null data key through getValue, so with several keys the last one decides.
	 * A key whose data is missing is logged and keeps the previous value. With no keys the result
	 * is -1.
	 */
	private int getRPMValueFromResponse(KeyedDataResponse<Did, DidValue> response)
	{
		int valuetoBeSend = -1;
		DidValue thedata = null;
		Set<Did> epidsparsed = response.getDataKeys();
		for (Did did : epidsparsed)
		{
			if (did != null)
			{
				// request was for one thing, thus one did
				try
				{
					thedata = response.getData(did);
					valuetoBeSend = getValue(thedata);
				}
				catch (NoSuchDataException e)
				{
					LOG.error(FAILED_RPM, e);
				}
			}
		}
		return valuetoBeSend;
	}

	/**
	 * Same loop as getRPMValueFromResponse, but each value is decoded with getPowerPackValue,
	 * which has no RPM scaling.
	 */
	public int getPowerPackValueFromResponse(KeyedDataResponse<Did, DidValue> response){
		int valuetoBeSend = -1;
		DidValue thedata = null;
		Set<Did> epidsparsed = response.getDataKeys();
		for (Did did : epidsparsed)
		{
			if (did != null)
			{
				// request was for one thing, thus one did
				try
				{
					thedata = response.getData(did);
					valuetoBeSend = getPowerPackValue(thedata);
				}
				catch (NoSuchDataException e)
				{
					LOG.error(FAILED_RPM, e);
				}
			}
		}
		return valuetoBeSend;
	}
	
	/**
	 * Works on the encoded value as text with its commas removed. MEB (the static flag) uses the
	 * MEB rule, and JMC_V837 returns KEY_ON when the text contains "82" anywhere.
	 */
	private int getValue(DidValue thedata)
	{
		int valueForSignal = -1;

		if (thedata != null)
		{
			CommandInvoker invoker = CommandHelper.getCommandInvoker();
			VehicleData vehicleData = invoker.invoke(new GetVehicleData());
			String rpmValue = thedata.getEncodedValue().toString().replace(",", "");

            if (isMeb()) {
                return getMebRpmResponseValue(rpmValue);
            }

			if(rpmValue.contains("82") && vehicleData.getVehicleProgram().equals(VehicleProgram.JMC_V837)){
				valueForSignal =KEY_ON;
			}
			else{	
			// Drops the first and last characters, decodes the rest as hex and divides by 4 with
			// integer division. For example, the text [0C,80] becomes 0C80, which is 3200, and
			// 3200 / 4 gives 800.
			valueForSignal =	Integer.decode("0x"+rpmValue.substring(1,rpmValue.length()-1))/4;
		}
		}
		return valueForSignal;
	}
	
	/**
	 * Same text handling as getValue without the division. For example, [03] gives 3. Text that is
	 * not hex makes Integer.decode throw NumberFormatException.
	 */
	private int getPowerPackValue(DidValue thedata)	{
		int valueForSignal = -1;
		
			if(thedata != null)	 {
				String encodedValue = thedata.getEncodedValue().toString().replace(",", "");
				valueForSignal = Integer.decode("0x"+encodedValue.substring(1,encodedValue.length()-1));
			}
		return valueForSignal;
	}

	/*
	 * load PCM signals and allows to make a call for PCM RPM
	 */
	private boolean loadPCMSignals()
	{

		// Check if data neutral is being used by this app
		if (useDataNeutralSupport())
		{
			// Data-neutral apps need no signal. Otherwise pcmModule must already be set by
			// loadPCMModule, or the method returns false.
			return true;
		}

		boolean loaded = false;

		if (pcmModule == null)
		{
			return loaded;
		}

		Set<Parameter> parameterSet = new HashSet<>();
		parameterSet.add(new Parameter("TOOL_ENABLE", "String", "true"));

		// Built fresh on every call against the cached pcmModule for KEYSTATE_DID, with
		// TOOL_ENABLE set to true.
		rpmSignal = new Signal(414, KEYSTATE_DID, "RPM", 0, 15, "GGDS", pcmModule, parameterSet, "Engine Revolutions Per Minute", null);
		loaded = true;
		return loaded;

	}

	/*
	 * Gets the RPM using keystate DID and KSM module
	 */
	public int getRPMKSM()
	{
		// clear the retry flag
		retryRPM = false;

		// Steps must run in this order: the signal needs pcmModule, and the read needs the
		// controller. A missing module or missing signals returns -1 with an APP_ERROR entry
		// (subtype MML or MDL2). A controller failure returns DATA_ERROR_RPM_VAL. Even
		// data-neutral apps must load the controller here.
		int value = NORESPONSE_KEYSTATE_VAL;

		// Load PCM Module
		if (!loadPCMModule())
		{
			// Pcm module not loaded roll back
			LOG.info("PCM module no loaded");
			Exception exc = new Exception("PCM module not loaded");
			AuthorLogUtil.createAuthorErrorLogSnapshot(getApplication(), "RPM KSM: Couldn't load PCM Module", exc);
			AuthorLogUtil.storeApplicationError(getApplication(), exc, ApplicationState.APP_ERROR, Severity.HIGH, ApplicationStateSubtype.MML);
			return value;
		}

		// Load PCM Signals
		if (!loadPCMSignals())
		{
			LOG.info("PCM Signals not loaded");
			Exception exc = new Exception("PCM Signals not loaded");
			AuthorLogUtil.createAuthorErrorLogSnapshot(getApplication(), "RPM KSM: Couldn't load PCM Signals", exc);
			AuthorLogUtil.storeApplicationError(getApplication(), exc, ApplicationState.APP_ERROR, Severity.HIGH, ApplicationStateSubtype.MDL2);
			return value;
		}
		if (!loadKeyStateModuleContr())
		{
			return DATA_ERROR_RPM_VAL;
		}
		value = readRPMModule(0);
		return value;
	}

	private int readRPMModule(int retryCount)
	{
		// The module controller is loaded again on every call, including each retry, unless the
		// app is data-neutral.
		int rpmValue = NORESPONSE_KEYSTATE_VAL;

		if (useDataNeutralSupport() || loadKeyStateModuleContr())
		{
			if (!Common.checkFakeConnection())
			{
				if(useDataNeutralSupport())
				{
					rpmValue = readKeyStateDIDService();
				}
				else
				{
					rpmValue = readRPMDID();
				}
			}
			else
			{
				rpmValue = RANDOM.nextInt(5);
				LOG.info("RPM value is generated randomly in fake mode : " + rpmValue);
			}
			
			// After an OK_RETRY result the first attempt sets retryRPM and reads once more. If
			// that retry gets OK_RETRY again, the result becomes CANCEL_DEVICE_RPM_VAL.
			if (rpmValue == CommsServicesReadPCM.OK_RETRY_DEVICE_RPM_VAL)
			{
			    if (retryCount == 0)
			    {
		            retryRPM = true;
			        rpmValue = readRPMModule(1);
			    }
			    else 
			    {
			        rpmValue = CANCEL_DEVICE_RPM_VAL;
			        LOG.info("Read RPM retry is failed, Setting RPM value is : CANCEL_DEVICE_RPM_VAL ("+CANCEL_DEVICE_RPM_VAL+")");
			    }
			}
			// A no-response result on the first attempt waits retryTimeoutMs and reads again. This
			// check also runs after an OK_RETRY retry: for example, -300 first and then -1 from
			// the retry leads to a wait and a third read. If the sleep is interrupted, that is
			// logged and the retry still runs.
			if (rpmValue == NORESPONSE_KEYSTATE_VAL)
			{
			    if (retryCount == 0)
			    {
			        try
			        {
                        Thread.sleep(retryTimeoutMs);
                    }
                    catch (InterruptedException e)
                    {
                        LOG.info("DelayProcess", e);
                    }
			        LOG.info("KeyState retry timeout :" + retryTimeoutMs);
			        rpmValue = readRPMModule(1);
			    }
			}
		}
		else
		{
			LOG.info("PCM moduleController not loaded");
		}
		
		return rpmValue;
	}

	/**
	 * Returns the value of the named parameter of the cached PCM module, or an empty string when
	 * no module is loaded, as in data-neutral mode, or when the parameter is absent.
	 */
	public String getKeyStateScreenName(String keyStateKey)
	{
		String pcmScreenName = "";

		if (!loadPCMModule())
		{
			// PCM module not loaded roll back
			return pcmScreenName;
		}
		if (pcmModule != null)
		{

			Parameter param = pcmModule.getParameter(keyStateKey);
			if (param != null)
			{
				pcmScreenName = param.getValue();
			}
		}
		return pcmScreenName;
	}

	/**
	 * Reads any DID from any address and decodes it like an RPM, so hex divided by 4 (or the MEB
	 * and V837 rules) applies to every DID. Both a controller failure and a read failure are only
	 * logged and give -1.
	 */
	public int readDid(int address, int did) {
		int didValue = -1;
		ModuleController moduleController = null;
		List<KeyedDataResponse<Did, DidValue>> response = null;

		try
		{
			moduleController = getModuleController(address);
		}
		catch (FdtCommsException e)
		{
			LOG.error("Error creating moduleController");
		}

		if (moduleController != null)
		{
			try
			{
				response = moduleController.readDidByIdentifier(new Integer[] { did });
			}
			catch (FdtCommsException e)
			{
				LOG.error("FdtCommsException readDidByIdentifier {}", did);
			}
		}
		
		if (response != null && !response.isEmpty())
		{
			KeyedDataResponse<Did, DidValue> keyedDataResponse = response.get(0);
			try
			{
				if (keyedDataResponse != null && keyedDataResponse.getDataKeys() != null)
				{
					didValue = getRPMValueFromResponse(keyedDataResponse);
					LOG.info("RPM Value from response" + didValue);
				}
			}
			catch (Exception e)
			{
				LOG.error("validateKeyedDataResponse failed", e);
			}
		}
		return didValue;
	}

	private byte[] getRawValueFromResponse(KeyedDataResponse<Did, DidValue> response)
	{
		// Sixteen zero bytes are returned when no key carries data. For a DID with data, the last
		// non-null key's encoded bytes are returned.
		byte[] valuetoBeSend = new byte[16];
		DidValue thedata = null;
		Set<Did> epidsparsed = response.getDataKeys();
		for (Did did : epidsparsed)
		{
			if (did != null)
			{
				try
				{
					// request was for one thing, thus one did
					thedata = response.getData(did);

					valuetoBeSend = thedata.getEncodedValue().toArray();// the raw data
				}
				catch (NoSuchDataException e)
				{
					LOG.error(FAILED_RPM, e);
				}

			}
		}
		return valuetoBeSend;
	}

	public Module getCurrentModuleUnderTest()
	{
		return currentModuleUnderTest;
	}

	/**
	 * readDiagSessionDid reads this to decide which module's response counts.
	 */
	public void setCurrentModuleUnderTest(Module currentModuleUnderTest)
	{
		this.currentModuleUnderTest = currentModuleUnderTest;
	}

	/**
	 * Reads the diagnostic-session DID stored in the static field through the functional services
	 * singleton, with no retry. It returns 1 as soon as any selected module is among the
	 * responders, otherwise -1. FdtCommsExceptions map to -2, -1, or -300 or -400 chosen by
	 * handleDeviceLoss.
	 */
	public int readDiagSessionFunctional()
	{
		LOG.info("Entering readDiagSessionFunctional");
		try
		{
			AuthorLogUtil.createAuthorLogInfo(getComplexToolApplication().getApplication(), "KSM: Entering readDiagSessionFunctional");
		}
		catch (ComplexToolException e1)
		{
			LOG.error("KSM: unable to get complex tool application.", e1);
		}

		atleastOneModuleResponded = false;
		interestedModuleResponded = false;

		int  diagSessionValue = NORESPONSE_KEYSTATE_VAL;

		List<Module> modules = getSelectedModules();
		// Singleton
		FunctionalModuleServices functionalMC = FunctionalModuleServices.getInstance();

		List<KeyedDataResponse<Did, DidValue>> functionalResponses = null;
		Set<Integer> respondedModules = null;
		try
		{
			respondedModules = new HashSet<>();

			functionalResponses = functionalMC.readDidByIdentifier(false, new Integer[] { getDiagSessionAddr() });
			KeyedDataResponse<Did, DidValue> functionalResponse;
			for (Iterator<KeyedDataResponse<Did, DidValue>> it = functionalResponses.iterator(); it.hasNext();)
			{
				functionalResponse = it.next();
				LOG.info("Responded module " + functionalResponse.getAddress());
				// Each response address has 8 subtracted before being compared with module node
				// addresses; for example, a reply from 0x7E8 is recorded as 0x7E0.
				respondedModules.add(functionalResponse.getAddress() - 8);
			}

			if (modules != null && !modules.isEmpty())
			{
				for (Module module : modules)
				{
					diagSessionValue = checkIfModuleResponded(module, respondedModules);
					// Stops at the first selected module that responded, so the interested-module
					// flag reflects only that module.
					if (diagSessionValue == 1)
					{
						break;
					}
				}
			}

			if (!respondedModules.isEmpty())
			{
				atleastOneModuleResponded = true;
			}

			if (atleastOneModuleResponded && !interestedModuleResponded)
			{
				showModuleNotRespondingPopup();
			}

		}
		catch (FdtCommsException e)
		{
			if (e instanceof NegativeResponsesException)
			{
				diagSessionValue = NEGATIVERESPONSE_KEYSTATE_VAL;
			}
			else if (e instanceof NoResponseException)
			{
				diagSessionValue = NORESPONSE_KEYSTATE_VAL;
			}
			else
			{
				DeviceHandlingResponse devices = handleDeviceLoss(e);
				boolean isDeviceConnected = (devices == DeviceHandlingResponse.OK_RETRY) ? true : false;
				if (isDeviceConnected)
				{
					diagSessionValue = OK_RETRY_DEVICE_RPM_VAL;
				}
				else
				{
					diagSessionValue = CANCEL_DEVICE_RPM_VAL;
				}
			}
			LOG.error("Unable to read Diag Session, an exception occurred" + e.getMessage());
		}

		return diagSessionValue;
	}

	/**
	 * Always writes an author error snapshot. The error is also stored as a high-severity
	 * DATA_FATAL_ERROR of subtype MDX only when the full stack-trace text contains
	 * SERVICE_22_ERROR. If the application cannot be reached, a message is logged without the
	 * exception.
	 */
	public void submitMdxDataIssue(Exception e)
    {
        try
        {
            // adding typical logging lines plus storing the applicationError
            AuthorLogUtil.createAuthorErrorLogSnapshot(getComplexToolApplication().getApplication(), "MDX error for data " + e, e);
            if (ExceptionUtils.getFullStackTrace(e).contains(SERVICE_22_ERROR))
            {
				AuthorLogUtil.storeApplicationError(getComplexToolApplication().getApplication(), e, ApplicationState.DATA_FATAL_ERROR, Severity.HIGH, ApplicationStateSubtype.MDX);
            }
        }
        catch (ComplexToolException ex)
        {
            LOG.error("ComplexToolsException while attempting to submit error status!");
        }
    }

	private int getConvertedValue(DSPReadPIDData readPidData, VehicleData vehicleData)
    {
		// Reads the first raw byte unsigned, so a byte of -126 becomes 130, which is
		// JMC_V837_KEY_ON. The raw bytes must hold at least one byte.
		int pidRawValue = 0x000000FF & ((int) readPidData.getRawByte()[0]);
		// JMC_V837 counts as on only for that byte, and every other vehicle only for 1. Any other
		// byte returns 0.
		if(vehicleData.getVehicleProgram() == VehicleProgram.JMC_V837)
		{
			if(pidRawValue == JMC_V837_KEY_ON)
			{
				return KEY_ON;
			}
			return 0;
		}
		if (pidRawValue == KEY_ON)
		{
			return KEY_ON;
		}

		return 0;
	}

	/**
	 * Decodes the single hex character at index 2 of the comma-stripped text, so [01] gives 1 and
	 * returns KEY_ON, and anything else returns 0. The text must have at least three characters.
	 */
	private int getMebRpmResponseValue(String rpmValue) {
        int rpmValueToBeSend = 0;
        if (Integer.decode("0x" + rpmValue.substring(2, 3)) == 1)
        {
            rpmValueToBeSend = KEY_ON;
        }
	    return rpmValueToBeSend;
	}



    /**
     * The vw and jmc flags have public static accessors, so code outside this class can change
     * them for every instance. The meb accessors are private.
     */
    public static boolean isVw() {
		return vw;
	}

	public static void setVw(boolean vw_) {
		vw = vw_;
	}

	public static boolean isJmc() {
		return jmc;
	}

	public static void setJmc(boolean jmc_) {
		jmc = jmc_;
	}
	
	private static boolean isMeb() {
		return meb;
	}

	private static void setMeb(boolean meb_) {
		meb = meb_;
	}

	/**
	 * Called by the constructor before any flag is set, so each new instance starts from all flags
	 * false.
	 */
	private void resetManufacturerFlags() {
		setVw(false);
		setJmc(false);
		setMeb(false);
	}
}
