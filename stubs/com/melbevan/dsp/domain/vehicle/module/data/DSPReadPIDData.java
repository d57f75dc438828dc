// Stand-in for the data-neutral (DSP) answer of one module to one PID (DID) read: raw bytes, converted value, NRC.
package com.melbevan.dsp.domain.vehicle.module.data;

import com.melbevan.dsp.domain.vehicle.comms.uds.NegativeResponseCode;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * A positive answer has NRC {@code success}, its raw bytes, a converted value and a unit; a negative one has its NRC,
 * no raw bytes (empty), and null converted value and unit. The conversion is the vehicle domain's: the SAE J1979
 * formula for the OBD PIDs below, otherwise the raw bytes as an unsigned big-endian integer.
 */
public class DSPReadPIDData {

    private final int moduleAddr;
    private final int pidAddress;
    private final byte[] rawByte;
    private final NegativeResponseCode nrc;
    private final String convertedValue;
    private final String unitValue;

    /** A positive answer. */
    public DSPReadPIDData(int moduleAddr, int pidAddress, byte[] rawByte) {
        this.moduleAddr = moduleAddr;
        this.pidAddress = pidAddress;
        this.rawByte = rawByte.clone();
        this.nrc = NegativeResponseCode.success;
        BigInteger raw = rawByte.length == 0 ? BigInteger.ZERO : new BigInteger(1, rawByte);
        String unit = "";
        BigDecimal value;
        switch (pidAddress) {
            case 0xF40C: // engine speed: (A*256+B)/4
                value = new BigDecimal(raw).divide(BigDecimal.valueOf(4));
                unit = "rpm";
                break;
            case 0xF40D: // vehicle speed: A
                value = new BigDecimal(raw);
                unit = "km/h";
                break;
            case 0xF405: // engine coolant temperature: A-40
            case 0xF40F: // intake air temperature: A-40
                value = new BigDecimal(raw).subtract(BigDecimal.valueOf(40));
                unit = "°C";
                break;
            case 0xF442: // control module voltage: (A*256+B)/1000
                value = new BigDecimal(raw).divide(BigDecimal.valueOf(1000));
                unit = "V";
                break;
            default:
                value = new BigDecimal(raw);
                break;
        }
        this.convertedValue = value.stripTrailingZeros().toPlainString();
        this.unitValue = unit;
    }

    /** A negative answer. */
    public DSPReadPIDData(int moduleAddr, int pidAddress, NegativeResponseCode nrc) {
        this.moduleAddr = moduleAddr;
        this.pidAddress = pidAddress;
        this.rawByte = new byte[0];
        this.nrc = nrc;
        this.convertedValue = null;
        this.unitValue = null;
    }

    public int getModuleAddr() {
        return moduleAddr;
    }

    public int getPIDAddress() {
        return pidAddress;
    }

    public byte[] getRawByte() {
        return rawByte.clone();
    }

    /** {@code success} for a positive answer, else the module's negative response code. */
    public NegativeResponseCode getNRC() {
        return nrc;
    }

    /** The converted value as a decimal string (e.g. "800"), null for a negative answer. */
    public String getConvertedValue() {
        return convertedValue;
    }

    /** The unit of the converted value ("" when it has none), null for a negative answer. */
    public String getUnitValue() {
        return unitValue;
    }

    @Override
    public String toString() {
        return "DSPReadPIDData{module=" + Integer.toHexString(moduleAddr) + ", pid=" + Integer.toHexString(pidAddress)
                + ", nrc=" + nrc + ", value=" + convertedValue + " " + unitValue + "}";
    }
}
