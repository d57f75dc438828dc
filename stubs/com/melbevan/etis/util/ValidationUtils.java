// Stand-in for the ETIS runtime's validation helpers.
package com.melbevan.etis.util;

public final class ValidationUtils {

    private ValidationUtils() {
    }

    /** True for null, empty or whitespace-only text. */
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
