/*
 * Mutable result pairing a negative response code with an exception; an unset code reads 0 and an
 * unset error reads null.
 */
package com.melbevan.fdt.application.core.dtc;

public class NRCodeOrError {

    private int negResCode;
    private Exception error;

    public int getNegResCode() {
        return negResCode;
    }

    public void setNegResCode(int negResCode) {
        this.negResCode = negResCode;
    }

    public Exception getError() {
        return error;
    }

    public void setError(Exception error) {
        this.error = error;
    }
}
