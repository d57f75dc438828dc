// Stand-in for the data-neutral (DSP) domain's UDS negative response codes (ISO 14229-1), plus success.
package com.melbevan.dsp.domain.vehicle.comms.uds;

public enum NegativeResponseCode {
    success(0x00),
    generalReject(0x10),
    serviceNotSupported(0x11),
    subFunctionNotSupported(0x12),
    incorrectMessageLengthOrInvalidFormat(0x13),
    responseTooLong(0x14),
    busyRepeatRequest(0x21),
    conditionsNotCorrect(0x22),
    requestSequenceError(0x24),
    noResponseFromSubnetComponent(0x25),
    failurePreventsExecutionOfRequestedAction(0x26),
    requestOutOfRange(0x31),
    securityAccessDenied(0x33),
    invalidKey(0x35),
    exceedNumberOfAttempts(0x36),
    requiredTimeDelayNotExpired(0x37),
    uploadDownloadNotAccepted(0x70),
    transferDataSuspended(0x71),
    generalProgrammingFailure(0x72),
    wrongBlockSequenceCounter(0x73),
    requestCorrectlyReceivedResponsePending(0x78),
    subFunctionNotSupportedInActiveSession(0x7E),
    serviceNotSupportedInActiveSession(0x7F),
    rpmTooHigh(0x81),
    rpmTooLow(0x82),
    engineIsRunning(0x83),
    engineIsNotRunning(0x84),
    engineRunTimeTooLow(0x85),
    temperatureTooHigh(0x86),
    temperatureTooLow(0x87),
    vehicleSpeedTooHigh(0x88),
    vehicleSpeedTooLow(0x89),
    throttlePedalTooHigh(0x8A),
    throttlePedalTooLow(0x8B),
    transmissionRangeNotInNeutral(0x8C),
    transmissionRangeNotInGear(0x8D),
    brakeSwitchNotClosed(0x8F),
    shifterLeverNotInPark(0x90),
    torqueConverterClutchLocked(0x91),
    voltageTooHigh(0x92),
    voltageTooLow(0x93),
    /** Vehicle-manufacturer specific codes: an over-the-air update in progress. */
    vehicleManufacturerSpecificF0(0xF0),
    vehicleManufacturerSpecificF1(0xF1),
    vehicleManufacturerSpecificF2(0xF2),
    /** A code this list does not hold. */
    unknownResponseCode(-1);

    private final int code;

    NegativeResponseCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** The constant for a response code byte; {@link #unknownResponseCode} when it is not listed. */
    public static NegativeResponseCode fromCode(int code) {
        for (NegativeResponseCode nrc : values()) {
            if (nrc.code == (code & 0xFF)) {
                return nrc;
            }
        }
        return unknownResponseCode;
    }
}
