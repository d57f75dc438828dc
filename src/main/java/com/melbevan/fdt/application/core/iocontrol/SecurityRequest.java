/*
 * Unlocks a module with a seed and key exchange at a fixed security level. requestSecurityAccess
 * starts tester present, switches the session, and requests a seed at level 3, stopping early if
 * the seed is all zeros. Otherwise it gets a key for the VIN, address, part number and level
 * through the command invoker and sends it at level 4. The part number is whatever setPartNumber
 * stored, or null if it was never called.
 */
package com.melbevan.fdt.application.core.iocontrol;

import com.melbevan.dsp.domain.application.services.DspTesterPresent;
import com.melbevan.dsp.domain.application.services.ServiceProcessorImpl;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.NegativeResponseException;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.comms.uds.NegativeResponseCode;
import com.melbevan.dsp.domain.vehicle.services.DiagSessionCommand;
import com.melbevan.dsp.domain.vehicle.services.DiagSessionInput;
import com.melbevan.dsp.domain.vehicle.services.SecurityAccesssInput;
import com.melbevan.fdt.comms.types.SecurityLevel;
import com.melbevan.fdt.hmi.core.commands.CommandHelper;
import com.melbevan.fdt.hmi.core.vehicle.GetCurrentVehicle;
import com.melbevan.otx.command.invoker.CommandInvoker;
import com.melbevan.otx.services.security.command.KeyFromSeedRequest;
import com.melbevan.otx.services.security.command.KeyFromSeedResponse;
import com.melbevan.otx.services.security.exception.SecurityServiceException;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityRequest {
	private static final Logger LOG = LoggerFactory.getLogger(SecurityRequest.class);
	/**
	 * Assigned at the start of every requestSecurityAccess call, before sendSeedRequest uses it,
	 * so sendSeedRequest relies on that order.
	 */
	private ServiceProcessorImpl serviceProcessorImpl = null;
	private String partNumber = null;

	public void requestSecurityAccess(int requestAddress, boolean suppressedPositiveResponse, VehicleNetwork network,
			DiagSessionInput.Session session, boolean sendingFunctionalAddress)
			throws VehicleCommsException, SecurityServiceException {
		serviceProcessorImpl = ServiceProcessorImpl.getSingleton(null);
		final SecurityLevel securityLevel = SecurityLevel.LEVEL_3;
		final String seed = sendSeedRequest(requestAddress, suppressedPositiveResponse, network, session,
				sendingFunctionalAddress);
		if (isZeroByteSeed(seed)) {
			// a zero byte seed means the module is already in security
			// access mode
			LOG.info("Already in the r Security Level : {}", securityLevel.getId());
			return;
		}
		String key = null;
		try {
			// The address is passed as lowercase hex, so 0x7E0 becomes 7e0.
			KeyFromSeedRequest keyFromSeedRequest = new KeyFromSeedRequest(
					GetCurrentVehicle.getCurrentVehicle().getVehicle().getVin().getVin(),
					Long.toHexString(requestAddress).toLowerCase(Locale.ENGLISH), partNumber, securityLevel.getId(),
					seed);
			KeyFromSeedResponse response = CommandHelper.getCommandInvoker()
					.invoke(keyFromSeedRequest);
			if (null != response) {
				key = response.getSecurityKey();
			}
		} catch (SecurityServiceException ex) {
			LOG.error("Unable to obtain key from seed", ex);
			throw ex;
		} 
		// A null response or a null key counts as failure: no key is sent, and a
		// SecurityServiceException names the address in hex.
		if (null != key) {
			final int keyRequestLevel = 4;
			final SecurityAccesssInput input = new SecurityAccesssInput(requestAddress, network, suppressedPositiveResponse,
					keyRequestLevel, key);
			serviceProcessorImpl.requestSecurityAccess(input);
			LOG.info("Entered Security Level : {}", securityLevel.getId());
		} else {
			throw new SecurityServiceException("No key from seed for module " + Long.toHexString(requestAddress));
		}
	}

	/**
	 * True only for a non-null seed made of zero digits, such as 0000; 00A1 or null give false.
	 */
	private boolean isZeroByteSeed(String seed) {
		return seed != null && seed.matches("0*");
	}

	/**
	 * Tester present is started before the session change and the seed request. When
	 * sendingFunctionalAddress is true, the session change goes to the fixed functional instance
	 * instead of requestAddress, but the seed request always goes to requestAddress. A null seed
	 * becomes a NegativeResponseException.
	 */
	private String sendSeedRequest(int requestAddress, boolean suppressedPositiveResponse, VehicleNetwork network,
			DiagSessionInput.Session session, boolean sendingFunctionalAddress) throws VehicleCommsException {
		String seed;
		final int requestInstance = 2;
		final int responseInstance = 2015;
		final int functionalAddressInstance = 2015;
		final int seedRequestLevel = 3;
		DspTesterPresent.getInstance(null).startTesterPresent(responseInstance, network, requestInstance);
		// The session has to be changed before the Seed Request
		changeDiagnosticSession(sendingFunctionalAddress == true? functionalAddressInstance : requestAddress, session);
		final SecurityAccesssInput input = new SecurityAccesssInput(requestAddress, network,
				suppressedPositiveResponse, seedRequestLevel);
		seed = serviceProcessorImpl.requestSecurityAccess(input);
		if (null == seed) {
			LOG.error("Seed request Failed ");
			throw new NegativeResponseException("Security Seed request failed with Negative Response!",
					NegativeResponseCode.noResponseFromSubnetComponent);
		} 
		return seed;
	}

	/**
	 * Enables the provided address to enter the provided session.
	 * @param requestAddress to send the diagnostic session to
	 * @param selectedSession the session to send
	 * @throws VehicleCommsException when the session change is refused or fails
	 */
	public void changeDiagnosticSession(final int requestAddress, final DiagSessionInput.Session selectedSession)
			throws VehicleCommsException {
		CommandInvoker commandInvoker;
		try {
			commandInvoker = CommandHelper.getCommandInvoker();
			DiagSessionCommand command = new DiagSessionCommand();
			// Each command carries a single module and session.
			command.addModuleForSessionRequest(requestAddress, selectedSession);
			commandInvoker.invoke(command);
		} catch (VehicleCommsException e) {
			// Logs and rethrows the same exception, so the caller still sees the refused session
			// change.
			LOG.error("Exception is ", e);
			throw e;
		}
	}

	public void setPartNumber(String partNumber) {
		this.partNumber = partNumber;
	}

}
