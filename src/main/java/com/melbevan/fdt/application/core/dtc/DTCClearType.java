/*
 * Names three DTC clear choices; the enum itself carries no behaviour.
 */
package com.melbevan.fdt.application.core.dtc;

public enum DTCClearType {
    ClearDTCs,
    ClearAndRerunCMDTCs,
    ClearAndRerunAll
}
