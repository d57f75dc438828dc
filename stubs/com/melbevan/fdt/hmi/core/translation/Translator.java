// Stand-in for the host's translator: texts from the stand-in host's translations; a key with no text comes back as is.
package com.melbevan.fdt.hmi.core.translation;

import standin.StandInHost;

public final class Translator {

    private Translator() {
    }

    public static String getMessage(String key) {
        return StandInHost.translate(key);
    }
}
