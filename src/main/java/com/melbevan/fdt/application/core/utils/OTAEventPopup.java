/*
 * Shows informational popups about over-the-air events on the display thread through
 * SimplePopupRunnable, with translated text. One overload picks its message from a condition id,
 * and the other always shows the in-progress message.
 */
package com.melbevan.fdt.application.core.utils;

import com.melbevan.fdt.hmi.core.translation.Translator;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OTAEventPopup {
	private static final Logger LOG = LoggerFactory.getLogger(OTAEventPopup.class);
	
	public static boolean showOTAEventInfoPopup(int otaConditionId) {
		String title = Translator.getMessage("ota.event.title");
		
		// A fresh map is built on each call, so its three listed ids are the only ones given a
		// translated message.
		Map<Integer, String> otaEventMap = new HashMap<>();
		otaEventMap.put(0xF0, "ota.comms.loss");
		otaEventMap.put(0xF1, "ota.module.extend.diag.retry");
		otaEventMap.put(0xF2, "ota.module.diag.priority.retry");
		
		// An id not in the map, such as 0x10, shows the literal "unknown", which is not run
		// through the Translator.
		String[] messageLine = Optional.ofNullable(otaEventMap.get(otaConditionId)).map(s-> new String[] {Translator.getMessage(s)}).orElse(new String[] {"unknown"});

		// The text is already translated, so true is passed as the translated flag; the result is
		// true unless the popup's selection is SWT.CANCEL.
		return SimplePopupRunnable.showPopup(title, messageLine, "fdt.ok", true);
	}
	
	public static boolean showOTAEventInfoPopup() {
		String title = Translator.getMessage("ota.event.title");
		
		String[] messageLine = new String[1];
		messageLine[0] = Translator.getMessage("ota.event.inprogress");
		
		return SimplePopupRunnable.showPopup(title, messageLine, "fdt.ok", true);

	}

}
