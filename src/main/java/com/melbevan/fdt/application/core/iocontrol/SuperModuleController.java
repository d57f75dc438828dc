/*
 * Wraps a ModuleController for one node address, caching one SuperDidController per signal name
 * and tracking whether an extended diagnostic session is active. Callers enter the session before
 * security access or DID control and exit it afterwards, and the inExtendedSession flag lets
 * repeated calls skip redundant session requests. Most failing comms calls store their decoded
 * negative response in nrcOrError, which callers read after a false or null result.
 */
package com.melbevan.fdt.application.core.iocontrol;

import com.melbevan.fdt.application.core.dtc.NRCHandler;
import com.melbevan.fdt.application.core.dtc.NRCodeOrError;
import com.melbevan.fdt.application.core.utils.CommonParamUtils;
import com.melbevan.fdt.comms.DidController;
import com.melbevan.fdt.comms.ModuleController;
import com.melbevan.fdt.comms.exceptions.FdtCommsException;
import com.melbevan.fdt.comms.exceptions.NegativeResponsesException;
import com.melbevan.fdt.comms.types.SecurityLevel;
import com.melbevan.fdt.comms.types.SessionName;
import com.melbevan.fdt.hmi.host.popups.SimplePopup;
import com.melbevan.otx.services.vehicle.model.Signal;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SuperModuleController {

	private static final transient Logger LOG = LoggerFactory.getLogger(SuperModuleController.class);

	private int nodeAddr;

	private HashMap<Integer, SuperDidController> didControllerMap;

	private ModuleController moduleController = null;

	/**
	 * Set true only after a successful EXTENDED request and cleared after DEFAULT or before a
	 * retry; enterDiagnosticSession relies on this flag instead of querying the module.
	 */
	private boolean inExtendedSession = false;

	/**
	 * When false, enterDiagnosticSession reports success without sending any session request.
	 */
	private boolean singleRate;

	private static final String DATALOGGER_ALGORITHM = "DATALOGGER_ALGORITHM";

	/**
	 * Holds only the most recent failure; success paths never clear it, so an older value can
	 * remain.
	 */
	private NRCodeOrError nrcOrError;

	public SuperModuleController(final int address, final ModuleController moduleController, final boolean singleRate) {
		nodeAddr = address;
		this.moduleController = moduleController;
		didControllerMap = new HashMap<Integer, SuperDidController>();
		this.singleRate = singleRate;
	}

	public void setExtendedSession(final boolean value) {
		inExtendedSession = value;
	}

	public int getNodeAddress() {
		return nodeAddr;
	}

	public HashMap<Integer, SuperDidController> getDidMap() {
		return didControllerMap;
	}

	public ModuleController getModuleController() {
		return moduleController;
	}

	public boolean isSessionExtended() {
		return inExtendedSession;
	}

	/**
	 * Returns the cached controller for the signal's name, or creates one through the module
	 * controller, sets its algorithm from the signal's DATALOGGER_ALGORITHM parameter and caches
	 * it. On failure it stores the error in nrcOrError and returns null. Nothing is cached then,
	 * so a later call tries again.
	 */
	public SuperDidController getDidController(final Signal signal) {
		SuperDidController superDidController = null;
		if (didControllerMap.containsKey(signal.getName())) {
			superDidController = didControllerMap.get(signal.getName());
		} else {
			try {
				final DidController didController = moduleController.createDidController(signal.getName());
				superDidController = new SuperDidController(didController);
				superDidController.setParameter(CommonParamUtils.getSignalParameter(signal, DATALOGGER_ALGORITHM));
				didControllerMap.put(signal.getName(), superDidController);
			} catch (final FdtCommsException e) {
				LOG.info(e + ":Failed to create DidController for DID:" + signal.getName());
				nrcOrError = NRCHandler.handleFdtCommsExceptions(e);
				return null;
			}
		}
		return superDidController;
	}

	public HashMap<Integer, SuperDidController> getDidControllerMap() {
		return didControllerMap;
	}

	/**
	 * Requests security level 3. On failure with code 0x7f, it re-enters the session and retries
	 * once through sendSecurityAccessNoRetry, which does not retry again.
	 */
	public boolean sendSecurityAccess() {
		try {
			getModuleController().requestSecurityAccess(SecurityLevel.LEVEL_3);
			// success! return true
			return true;
		} catch (final FdtCommsException e) {
			LOG.info(
					e.getMessage() + ":Security Request failed for module: " + getNodeAddress());
			// record the negative response code of the failure
			nrcOrError = NRCHandler.handleFdtCommsExceptions(e);
			LOG.info("Error code ->" + nrcOrError.getNegResCode());

			LOG.error("sendSecurityAccess failed", e);
			// failure; retry once if the session could be re-entered, else
			// return false
			if (retryDiagnosticSessionOnFail(nrcOrError.getNegResCode())) {
				return sendSecurityAccessNoRetry();
			} else {
				return false;
			}
		}
	}

	public boolean sendSecurityAccessNoRetry() {
		try {
			getModuleController().requestSecurityAccess(SecurityLevel.LEVEL_3);
			// success! return true
			return true;
		} catch (final FdtCommsException e) {
			LOG.info(
					e.getMessage() + ":Security Request failed for module: " + getNodeAddress());

			// record the negative response code of the failure
			nrcOrError = NRCHandler.handleFdtCommsExceptions(e);
			LOG.info("Error code ->" + nrcOrError.getNegResCode());

			LOG.error("sendSecurityAccessNoRetry failed", e);
			// failure; return false
			return false;
		}
	}

	/**
	 * The flag must be cleared first, or enterDiagnosticSession would see the session as extended
	 * and return true without sending a new request.
	 */
	public boolean retryDiagnosticSessionOnFail(final int negResCode) {
		if (negResCode == 0x7f) {
			// negative. If we re-enter an extended session then we can retry
			// security access
			setExtendedSession(false);
			return enterDiagnosticSession();
		}
		return false;
	}

	/**
	 * Returns true with no request when the session is already extended or the module is not
	 * single-rate. On failure it records the NRC, shows a modal popup for negative responses,
	 * leaves the flag unchanged and returns false.
	 */
	public boolean enterDiagnosticSession() {
		boolean returnBool = false;
		if (isSessionExtended() || !singleRate) {
			returnBool = true;
		} else {
			try {
				// Request Extended Session
				getModuleController().enterDiagnosticSession(SessionName.EXTENDED, false);
				setExtendedSession(true);
				returnBool = true;
			} catch (final FdtCommsException e) {
				nrcOrError = NRCHandler.handleFdtCommsExceptions(e);
				if (e instanceof NegativeResponsesException) {
					new SimplePopup("negative.response", new String[]{"vehicle.module.does.not.allow"}, "fdt.close", false)
							.doModal();
				}
				LOG.info(e + "Non-RapidRate Module failed to enter Extended Diagnostic Session...");
				return returnBool;
			}
		}
		return returnBool;
	}

	/**
	 * Sends a DEFAULT request only if the flag is set. A failure is logged but not recorded in
	 * nrcOrError, and the flag stays true.
	 */
	public boolean exitDiagnosticSession() {
		if (isSessionExtended()) {
			boolean returnBool = false;
			try {
				getModuleController().enterDiagnosticSession(SessionName.DEFAULT, false);
				setExtendedSession(false);
				returnBool = true;
			} catch (final FdtCommsException e) {
				LOG.info(e + "Non-RapidRate Module failed to enter DEFAULT Diagnostic Session...");
				return returnBool;
			}
			return returnBool;
		} else {
			return true;
		}
	}

	public boolean isSingleRate() {
		return singleRate;
	}

	public NRCodeOrError getNrcOrError() {
		return nrcOrError;
	}

	public void setNrcOrError(final NRCodeOrError nrcOrError) {
		this.nrcOrError = nrcOrError;
	}
}
