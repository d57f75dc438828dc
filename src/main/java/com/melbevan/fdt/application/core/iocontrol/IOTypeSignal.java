/*
 * Holds the string attributes of one IO signal, set through one of three constructors. The
 * four-argument form fills only ioType, address, size and timer. The nine-argument form adds lsb,
 * msb, minValue, maxValue and percent, and the ten-argument form adds lsb, msb and the two
 * converter/mnemonic pairs. The shown code exposes the values only through getters.
 */
package com.melbevan.fdt.application.core.iocontrol;

public class IOTypeSignal {

    private String ioType;
    private String address;
    private String size;
    private String timer;
    private String lsb;
    private String msb;
    /**
     * Optional attributes start as a single space, so a constructor that does not set them leaves
     * " " rather than null; lsb and msb have no initializer and stay null after the four-argument
     * constructor.
     */
    private String converterValue=" ";
    private String mnemonic =" ";
    private String converterValue1=" ";
    private String mnemonic1=" ";
    private String minValue=" ";
    private String maxValue=" ";
    private String percent =" ";

    /**
     * Leaves lsb and msb null and every other optional attribute at its single-space default.
     */
    public IOTypeSignal(String ioType, String address, String size, String timer){
        this.ioType = ioType;
        this.address = address;
        this.size = size;
        this.timer = timer;
    }

    /**
     * Leaves converterValue, mnemonic, converterValue1 and mnemonic1 at their single-space
     * defaults.
     */
    public IOTypeSignal(String ioType, String address, String size, String timer, String lsb, String msb, String minValue,
            String maxValue, String percent) {
        this.ioType = ioType;
        this.address = address;
        this.size = size;
        this.timer = timer;
        this.lsb = lsb;
        this.msb = msb;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.percent = percent;
    }

    /**
     * Leaves minValue, maxValue and percent at their single-space defaults.
     */
    public IOTypeSignal(String ioType, String address, String size, String timer, String lsb, String msb, String converterValue,
            String mnemonic, String converterValue1, String mnemonic1) {
        this.ioType = ioType;
        this.address = address;
        this.size = size;
        this.timer = timer;
        this.lsb = lsb;
        this.msb = msb;
        this.converterValue = converterValue;
        this.mnemonic = mnemonic;
        this.converterValue1 = converterValue1;
        this.mnemonic1 = mnemonic1;
    }

    /**
     * getter for ioType attribute
     */
    public String getIoType() {
        return this.ioType;
    }

    /**
     * getter for address attribute
     */
    public String getAddress() {
        return this.address;
    }

    /**
     * getter for size attribute
     */
    public String getSize() {
        return this.size;
    }

    /**
     * getter for timer attribute
     */
    public String getTimer() {
        return this.timer;
    }

    /**
     * getter for lsb attribute
     */
    public String getLsb() {
        return this.lsb;
    }

    /**
     * getter for msb attribute
     */
    public String getMsb() {
        return this.msb;
    }

    /**
     * getter for converterValue attribute
     */
    public String getConverterValue() {
        return this.converterValue;
    }

    /**
     * getter for mnemonic attribute
     */
    public String getMnemonic() {
        return this.mnemonic;
    }

    /**
     * getter for converterValue1 attribute
     */
    public String getConverterValue1() {
        return this.converterValue1;
    }

    /**
     * getter for mnemonic1 attribute
     */
    public String getMnemonic1() {
        return this.mnemonic1;
    }

    /**
     * getter for minValue attribute
     */
    public String getMinValue() {
        return this.minValue;
    }

    /**
     * getter for maxValue attribute
     */
    public String getMaxValue() {
        return this.maxValue;
    }

    /**
     * getter for percent attribute
     */
    public String getPercent() {
        return this.percent;
    }
}
