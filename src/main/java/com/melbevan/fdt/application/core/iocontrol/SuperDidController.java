package com.melbevan.fdt.application.core.iocontrol;

import com.melbevan.etis.runtime.mdx.DidType;
import com.melbevan.etis.runtime.utils.io.ByteCollection;
import com.melbevan.fdt.application.core.comms.CommsServicesReadPCM;
import com.melbevan.fdt.application.core.dtc.NRCHandler;
import com.melbevan.fdt.application.core.dtc.NRCodeOrError;
import com.melbevan.fdt.application.core.utils.Common;
import com.melbevan.fdt.application.core.utils.CommonParamUtils;
import com.melbevan.fdt.comms.DidController;
import com.melbevan.fdt.comms.exceptions.FdtCommsException;
import com.melbevan.fdt.hmi.core.commands.CommandHelper;
import com.melbevan.otx.services.application.command.GetBatonOwner;
import com.melbevan.otx.services.application.model.BatonOwner;
import com.melbevan.otx.services.vehicle.model.Signal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the DID Handling class. Controller for have Signal mask and Signal
 * current value data, also have release signals, clear all signal functionality
 * and have DID controller control and with mask or/and value depending on
 * algorithm for DID. Also do returnControlToECU and shortTermAdjustment
 */
public class SuperDidController {

	/**
	 * Logging only; errors are also recorded in nrcOrError for callers.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(SuperDidController.class);

	/**
	 * Keyed by signal ID. addSignal keeps the first SuperSignal stored for an ID, so adding
	 * another with the same ID has no effect.
	 */
	private HashMap<String, SuperSignal> signalMap;

	private DidController didController;

	/**
	 * Algorithm name from the DID's DATALOGGER_ALGORITHM parameter, compared case-insensitively.
	 * "ALL_MASK_BITS", "DONOT_OR_BITS" and "SINGLE_STATE_ENCODED_DID" select special handling; any
	 * other value ORs all mapped signals together.
	 */
	private String parameter = "";

	/**
	 * Refilled on every releaseSignals call, so it holds only the signals released by the latest
	 * call.
	 */
	private ArrayList<Signal> releasedSignals = new ArrayList<Signal>();

	/**
	 * Last comms failure seen by any operation here; overwritten on each failure and never cleared
	 * on success.
	 */
	private NRCodeOrError nrcOrError;

	/**
	 * SuperDidController constructor
	 *
	 * @param didController
	 *            DID controller
	 */
	public SuperDidController(final DidController didController) {
		signalMap = new HashMap<String, SuperSignal>();
		this.didController = didController;
	}

	/**
	 * Add Signal to SuperDidController Map
	 *
	 * @param signal
	 *            Signal to add
	 */
	public void addSignal(final SuperSignal signal) {
		// A duplicate ID is ignored rather than replacing the stored signal.
		if (!getSignalMap().containsKey(signal.getSignal().getSignalId())) {
			signalMap.put(signal.getSignal().getSignalId(), signal);
		}
	}

	/**
	 * Get super-signal by Signal ID
	 *
	 * @param signalId
	 *            signal ID
	 * @return super-signal
	 */
	public SuperSignal getSignal(final String signalId) {
		return signalMap.get(signalId);
	}

	/**
	 * Get map of super-signal
	 *
	 * @return map of super-signal
	 */
	public HashMap<String, SuperSignal> getSignalMap() {
		return signalMap;
	}

	/**
	 * Get DID controller
	 *
	 * @return DID controller
	 */
	public DidController getDidController() {
		return didController;
	}

	/**
	 * This method clears signals based on algorithm for DID. Each DID controller
	 * release signals according to algorithm for DID.
	 *
	 */
	public boolean clearDidSignals() {
		boolean returnBool = true;
		// Only single-state-encoded DIDs release and drop their signals; for any other algorithm
		// nothing is sent and true is returned.
		if (parameter.equalsIgnoreCase("SINGLE_STATE_ENCODED_DID")) {
			// The map is pruned even when releaseSignals stops early, so signals released before a
			// failure are still removed.
			returnBool = releaseSignals();
			// remove the released signals from DID map
			clearReleasedSignalsFromMap();
		}
		return returnBool;
	}

	/**
	 * This method releases all controlled signals by calling
	 * returnControlToECU(mask).
	 *
	 */
	public boolean releaseSignals() {
		boolean returnBool = true;
		releasedSignals.clear();
		final Iterator<Entry<String, SuperSignal>> iterator = signalMap.entrySet().iterator();
		// iterating HashMap
		while (iterator.hasNext()) {
			final SuperSignal signal = iterator.next().getValue();
			// Signals without control enabled are skipped and never appear in releasedSignals.
			if (signal.isControlEnabled()) {
				// Set false before each attempt so that a failure returns false.
				returnBool = false;
				try {
					getDidController().returnControlToECU(signal.getMask());
					returnBool = true;
					releasedSignals.add(signal.getSignal());
					LOG.info("Cleared Signal and released control:" + signal.getSignal().getSignalId());
				} catch (final FdtCommsException e) {
					LOG.error("releaseSignals " + e);
					LOG.info(e.getMessage() + ": FAILED returnControlToECU - Clear Signals ");
					nrcOrError = NRCHandler.handleFdtCommsExceptions(e);
					// Stops at the first failure; later signals stay controlled. HashMap order is
					// unspecified, so which signals were released first is not predictable.
					return returnBool;
				}
			}
		}
		return returnBool;
	}

	/**
	 * Clear released signals from map
	 */
	private void clearReleasedSignalsFromMap() {
		for (final Signal signal : releasedSignals) {
			signalMap.remove(signal.getSignalId());
		}
	}

	/**
	 * This method calls releaseSignals()
	 *
	 */
	public void clearAllSignals() {
		// The result is discarded and released signals stay in the map.
		releaseSignals();
	}

	/**
	 * Compute final mask. Use ALL MASK BITS or use previous DID Map or use
	 * DonotOrBits mask for signal.
	 *
	 * @param signal
	 *            Signal to compute mask
	 * @return final mask
	 */
	public ByteCollection computeFinalMask(final SuperSignal signal) {

		final int size = signal.getMask().getSize();
		final ByteCollection finalMask = new ByteCollection(size);
		// Mask covering the whole DID, every byte 0xFF, its length taken from the MDX DID size for
		// the baton owner's application; a size of 3 gives FF FF FF. The signal's own mask is
		// ignored.
		if (parameter.equalsIgnoreCase("ALL_MASK_BITS")) {
			final BatonOwner batonOwner = CommandHelper.getCommandInvoker()
					.invoke(new GetBatonOwner());
			final int mdxDidSize = (int) Common.getSignalMdxDidSize(signal.getSignal(), batonOwner.getApplication());
			final byte[] bytes = new byte[mdxDidSize];
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = (byte) 0xFF;
			}
			final ByteCollection byteMaskFF = new ByteCollection(bytes.length);
			for (int i = 0; i < byteMaskFF.getSize(); i++) {
				byteMaskFF.setByte(i, bytes[i]);
			}
			return byteMaskFF;
		} else {

			if (parameter.equalsIgnoreCase("DONOT_OR_BITS")) {
				// Returns the signal's own mask object, not a copy.
				return signal.getMask();
			} else {
				// Union of every mapped signal's mask, so one request also asserts control of the
				// other signals already in the map. The given signal contributes only if it is in
				// the map.
				final Iterator<Entry<String, SuperSignal>> iterator = getSignalMap().entrySet().iterator();
				while (iterator.hasNext()) {
					final SuperSignal mappedSignal = iterator.next().getValue();
					finalMask.or(mappedSignal.getMask());
				}
				return finalMask;
			}
		}
	}

	/**
	 * Compute final value. Use signal current value or OR the current values
	 * of all signals in the map.
	 *
	 * @param signal
	 *            Signal to compute value
	 * @return final value
	 */
	public ByteCollection computeFinalValue(final SuperSignal signal) {
		// The signal's own value is kept for VW_GGDS specs and for DIDs that are neither BITMAPPED
		// nor PACKETED.
		ByteCollection finalValue = signal.getCurrentValue();
		final boolean isVW_GGDS = signal.getSignal().getSpec().contains("VW_GGDS");
		if (!isVW_GGDS) {
			final BatonOwner batonOwner = CommandHelper.getCommandInvoker()
					.invoke(new GetBatonOwner());
			final DidType mdxDidType = Common.getSignalMdxDidType(signal.getSignal(), batonOwner.getApplication());
			if ((mdxDidType == DidType.BITMAPPED) || (mdxDidType == DidType.PACKETED)) {
				final int mdxDidSize = (int) Common.getSignalMdxDidSize(signal.getSignal(), batonOwner.getApplication());
				final ByteCollection combinedValue = new ByteCollection(mdxDidSize);
				if (parameter.equalsIgnoreCase("DONOT_OR_BITS")) {
					finalValue = signal.getCurrentValue();
				} else {
					// ORing works because SuperSignal.setValue zeroes bits outside each signal's
					// range. Values 0x01 and 0x04 from two signals combine to 0x05.
					final Iterator<Entry<String, SuperSignal>> iterator = getSignalMap().entrySet().iterator();
					while (iterator.hasNext()) {
						final SuperSignal mappedSignal = iterator.next().getValue();
						combinedValue.or(mappedSignal.getCurrentValue());
					}
					final byte[] bytes = combinedValue.toArray();
					finalValue = new ByteCollection(bytes, combinedValue.getSize());
				}
			}
		}
		return finalValue;

	}

	/**
	 * This method makes a short term adjustment of IO based on algorithm for DID.
	 *
	 * @param signal
	 *            Signal for short term adjustment of IO Able to handle DONOT_OR_BITS
	 *            or can create signal map and add signals.
	 *
	 */
	public boolean shortTermAdjustment(final SuperSignal signal) {
		boolean returnBool = false;
		ByteCollection finalMask = null;
		ByteCollection finalValue = null;
		// check to see if signal on List of special IO Controls
		final String ioValues = CommonParamUtils.getSignalParameter(signal.getSignal(), "DATALOGGER_IO_BITS_NOREAD");
		if (!ioValues.isEmpty()) {
			try {
				finalMask = finalValue = getIOValuesFromParam(signal, ioValues);
			} catch (final RuntimeException e) {
				// A malformed parameter only logs; the computed mask and value are used instead.
				LOG.error("Failed to read DATALOGGER_IO_BITS_NOREAD for from MDL2", e);
			}
		}
		// Mask and value are computed together, so a fallback never mixes the fixed collection
		// with a computed one.
		if ((finalMask == null) || (finalValue == null)) {
			// compute signal mask and value
			finalMask = this.computeFinalMask(signal);
			finalValue = this.computeFinalValue(signal);
		}
		final String name = signal.getSignal().getSignalId();
		try {
			returnBool = performShortTermAdjustment(signal, finalValue, finalMask);
			return returnBool;
		} catch (final FdtCommsException e) {
			LOG.info("{} for signal {} : FAILED shortTermAdjustment - ModifyPID", e.getMessage(), name);
			// On comms failure the result is false and the failure is kept in nrcOrError.
			nrcOrError = NRCHandler.handleFdtCommsExceptions(e);
			LOG.info("Error code ->" + nrcOrError.getNegResCode());
			return returnBool;
		}
	}

	private boolean performShortTermAdjustment(final SuperSignal signal,
											   final ByteCollection finalValue,
											   final ByteCollection finalMask) throws FdtCommsException {
		boolean returnBool = false;
		// VW module whose node address has more than four decimal digits, such as 12345; only the
		// value is sent, the mask is not used.
		if (CommsServicesReadPCM.isVw()
				&& ((Integer.valueOf(signal.getSignal().getNodeAddress())).toString().length() > 4)) { // 29Bit
			getDidController().shortTermAdjustment29bit(finalValue);
			returnBool = true;
		} else {
			// VW_GGDS signals use the stored VW IO data and a mask from VwIOHelper instead of
			// finalMask.
			if (signal.getSignal().getSpec().contains("VW_GGDS")) {
				performShortTermAdjustmentVW(signal, finalValue);
				returnBool = true;
			} else {
				getDidController().shortTermAdjustment(finalValue, finalMask);
				returnBool = true;
			}
		}
		return returnBool;
	}

	private void performShortTermAdjustmentVW(SuperSignal signal, ByteCollection finalValue) throws FdtCommsException {
		// Requires a stored entry for this signal ID. A null IO type is raised as
		// FdtCommsException so callers handle it like any comms failure.
		if (VwIOHelper.getStoredValues().get(signal.getSignal().getSignalId()).getIoType() != null) {
			final ByteCollection VWmask = VwIOHelper.computeMask(signal.getSignal());
			shortTermAdjustmentVw(signal, finalValue, VWmask);
		} else {
			throw new FdtCommsException("Invalid or null VW IO type data");
		}
	}

	private void shortTermAdjustmentVw(SuperSignal signal, ByteCollection finalValue, ByteCollection VWmask) throws FdtCommsException {
		// return control to ECU -- VW only
		getDidController().returnControlToECU(new ByteCollection());

		// IO type, size and timer are stored as decimal strings. Non-numeric text throws
		// NumberFormatException, which is not caught as FdtCommsException. The size is passed as
		// the freeze-previous-state argument.
		final int ioTypeValue = Integer
				.parseInt(VwIOHelper.getStoredValues().get(signal.getSignal().getSignalId()).getIoType());
		final int freezePreviousState = Integer
				.parseInt(VwIOHelper.getStoredValues().get(signal.getSignal().getSignalId()).getSize());
		final int iTimer = Integer.parseInt(VwIOHelper.getStoredValues().get(signal.getSignal().getSignalId()).getTimer());
		// Modify the PID for VW -- GGDS only
		getDidController().shortTermAdjustmentVW(ioTypeValue, finalValue, VWmask, freezePreviousState, iTimer);
	}

	/**
	 * Return control back to ECU
	 *
	 * @param signal
	 *            to return
	 */
	public boolean returnControlToECU(final SuperSignal signal) {

		// Mask computed as in shortTermAdjustment, not from DATALOGGER_IO_BITS_NOREAD.
		final ByteCollection finalMask = this.computeFinalMask(signal);
		boolean returnBool = false;
		try {
			getDidController().returnControlToECU(finalMask);
			returnBool = true;
		} catch (final FdtCommsException e) {
			nrcOrError = NRCHandler.handleFdtCommsExceptions(e);
			LOG.info("Error code ->" + nrcOrError.getNegResCode());
			LOG.error("returnControlToECU Failed" + e);
			LOG.info(e.getMessage() + ": FAILED returnControlToECU - Exit Command ");
			return returnBool;
		}
		return returnBool;
	}

	public String getParameter() {
		return parameter;
	}

	public void setParameter(final String parameter) {
		this.parameter = parameter;
	}

	/**
	 * Get released signals
	 *
	 * @return list of released signals
	 */
	public ArrayList<Signal> getReleasedSignals() {
		return releasedSignals;
	}

	/**
	 * Get NRC or error
	 *
	 * @return NRC or error
	 */
	public NRCodeOrError getNrcOrError() {
		return nrcOrError;
	}

	/**
	 * Get IO values from List of special IO Controls see MDL2 parameter DATALOGGER_IO_BITS_NOREAD
	 *
	 * @param data
	 *            signal data
	 * @return byte collection
	 */
	private ByteCollection getIOValuesFromParam(final SuperSignal data, String ioValues) {
		// read mdl2 parameters
		final List<String> parts = Arrays.asList(ioValues.split("~"));
		// setup the required valued for onJoint
		final ByteCollection maskLed = data.getMask();
		// Parameter fields are split on "~"; fields 2 to 5 are the on-joint bit index, its value
		// (1 sets the bit), the LED control bit index and its value. Fewer than six fields or
		// non-numeric text throws a RuntimeException. Indices parse as byte, so -128 to 127.
		final byte byteIndexOnJoint = Byte.parseByte(parts.get(2));
		final boolean OnJointValue = Integer.parseInt(parts.get(3)) == 1;
		// setup the required valued for ledControl
		final byte byteIndexLedControl = Byte.parseByte(parts.get(4));
		final boolean LedControlValue = Integer.parseInt(parts.get(5)) == 1;
		final ByteCollection finalValue = new ByteCollection(data.getMask().getSize());
		// set the value for on Joint Command
		finalValue.setBit(byteIndexOnJoint, OnJointValue);
		// set the value for led Control Command
		finalValue.setBit(byteIndexLedControl, LedControlValue);
		// The signal mask is ORed on last, so bits in the mask stay set whatever the 0 or 1
		// settings were.
		finalValue.or(maskLed);
		return finalValue;
	}
}
