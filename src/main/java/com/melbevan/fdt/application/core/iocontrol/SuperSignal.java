package com.melbevan.fdt.application.core.iocontrol;

import com.melbevan.etis.runtime.utils.io.ByteCollection;
import com.melbevan.fdt.application.core.utils.Common;
import com.melbevan.fdt.hmi.core.commands.CommandHelper;
import com.melbevan.otx.services.application.command.GetBatonOwner;
import com.melbevan.otx.services.application.model.BatonOwner;
import com.melbevan.otx.services.vehicle.model.Signal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains Signal mask and have current value. Also used to setup
 * signal bit of signal current value. Also used to add and store value for signal.
 */
public class SuperSignal {

	private static final transient Logger LOG = LoggerFactory.getLogger(SuperSignal.class);

	/**
	 * Empty until the first setValue or setValueAdd.
	 */
	private ByteCollection currentValue = new ByteCollection(0);

	/**
	 * Set from the first non-null value given to setValue, before masking; later setValue calls
	 * keep it.
	 */
	private ByteCollection initialValue = null;

	private ByteCollection mask = new ByteCollection(0);

	private Signal signal;

	private boolean controlEnabled = false;

	/**
	 * -1 means unset, and getLsb then falls back to the signal's own LSB.
	 */
	private int superLsb = -1;

	private ByteCollection valueAdded = null;

	/**
	 * Super-signal constructor
	 *
	 */
	public SuperSignal(final Signal signal) {
		this.signal = signal;
	}

	/**
	 * Set Signal mask
	 *
	 */
	public void setMask(final ByteCollection mask) {
		this.mask = mask;
	}

	/**
	 * Set byte collection bit to current bit
	 *
	 */
	public void setValue(final ByteCollection value) {
		// Outside VW_GGDS the result is DID-sized, holding only this signal's bits and zeros
		// elsewhere. With LSB 4, MSB 6 and a 2-byte value, bitCount is min(3, 16) = 3, so bits 4
		// to 6 are copied.
		final boolean isVW_GGDS = signal.getSpec().contains("VW_GGDS");
		if (!isVW_GGDS) {
			final int mdxDidSize = (int) getSignalMdxDidSize(signal);
			final ByteCollection finalValue = new ByteCollection(mdxDidSize);
			// A null value keeps the previous current value and masks it again.
			if (value != null) {
				final String hexString = value.toString();
				LOG.info("Info" + hexString + " bytes: ");
				// A single zero byte stands for an all-zero DID value.
				if ((value.getSize() == 0x01) && (value.getByte(0) == 0)) {
					currentValue = finalValue;
				} else {
					currentValue = value;
				}
				// set initialValue for signal
				if (getInitialValue() == null) {
					setInitialValue(value);
				}
			}
			// write bit to currentValue
			final int bitCount = Math.min(getSignal().getMsb() - getSignal().getLsb() + 1, 8 * currentValue.getSize());
			for (int i = getLsb(); i < (getLsb() + bitCount); i++) {
				finalValue.setBit(i, currentValue.getBit(i));
			}
			currentValue = finalValue;
		} else {
			// set currentValue for signal
			currentValue = value;
		}
	}

	/**
	 * Set current value as given
	 *
	 */
	public void setValueAdd(final ByteCollection value) {
		// Stores the value unmasked; null is ignored.
		if (value != null) {
			final String hexString = value.toString();
			LOG.info("Info" + hexString + " bytes: ");
			currentValue = value;
		}
	}

	/**
	 * Set control enabled
	 *
	 */
	public void setControlEnabled(final boolean controlEnabled) {
		this.controlEnabled = controlEnabled;
	}

	/**
	 * Get current value of byte collection
	 *
	 * @return the currentValue
	 */
	public ByteCollection getCurrentValue() {
		return currentValue;
	}

	/**
	 * Get mask of byte collection
	 *
	 * @return the mask
	 */
	public ByteCollection getMask() {
		return mask;
	}

	/**
	 * Get signal
	 *
	 * @return signal
	 */
	public Signal getSignal() {
		return signal;
	}

	/**
	 * Check if control is enabled
	 *
	 * @return control enabled state
	 */
	public boolean isControlEnabled() {
		return controlEnabled;
	}

	/**
	 * Gets signal mdx did size.
	 *
	 * @return the signal mdx did size
	 */
	private long getSignalMdxDidSize(final Signal signal) {
		final BatonOwner batonOwner = CommandHelper.getCommandInvoker().invoke(new GetBatonOwner());
		return Common.getSignalMdxDidSize(signal, batonOwner.getApplication());
	}

	/**
	 * Gets initial signal Value.
	 *
	 * @return the initial value
	 */
	public ByteCollection getInitialValue() {
		return initialValue;
	}

	/**
	 * Sets initial signal Value.
	 *
	 */
	public void setInitialValue(final ByteCollection initialValue) {
		this.initialValue = initialValue;
	}

	/**
	 * Set LSB value of signal.
	 *
	 * @param lsb
	 *            value
	 */
	public void setLsb(final int lsb) {
		superLsb = lsb;
	}

	/**
	 * Get LSB value of signal.
	 *
	 * @return lsb value
	 */
	public int getLsb() {
		if (superLsb != -1) {
			return superLsb;
		} else {
			return signal.getLsb();
		}
	}

	/**
	 * Gets value added.
	 *
	 * @return the value added
	 */
	public ByteCollection getValueAdded() {
		return valueAdded;
	}

	/**
	 * Sets value added.
	 *
	 * @param valueAdded
	 *            the value added
	 */
	public void setValueAdded(final ByteCollection valueAdded) {
		this.valueAdded = valueAdded;
	}
}
