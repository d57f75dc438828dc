/*
 * Shows a two-button security-access error popup whose buttons are exit (cancel) and retry
 * (proceed). The lines count as already translated, and the result is true unless the selection is
 * SWT.CANCEL.
 */
package com.melbevan.fdt.application.core.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityAccessErrorPopup {

	private static final Logger LOG = LoggerFactory
			.getLogger(SecurityAccessErrorPopup.class);

	public static boolean showSecurityAccessErrorPopup(String title,
			String[] messageLines) {
		return SimplePopupRunnable.showPopup(title, messageLines, "fdt.exit",
				"fdt.retry", true);
	}
}
