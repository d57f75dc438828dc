package com.melbevan.fdt.application.core.utils;

/**
 * Keeps the last data exception, for the data error popup.
 */
public final class DataErrorPopup {

    private static Exception exception;

    private DataErrorPopup() {
    }

    public static synchronized void setException(Exception dataException) {
        exception = dataException;
    }
}
