package com.melbevan.fdt.application.core.comms;

/**
 * Possible states of the ignition.
 */
public enum IgnitionState {
	/**
	 * Declaration order fixes ordinal() and compareTo(); reordering changes both.
	 */
	NO_RESPONSE,
	NEGATIVE_RESPONSE,
	OTA_NEGATIVE_RESPONSE,
	ON,
	OFF
}
