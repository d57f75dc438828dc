// Stand-in for the unit specification's checked failure when a unit is not in it.
package com.melbevan.fdsp.quantity.unitspec;

public class NoSuchUnitSpecElementException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoSuchUnitSpecElementException(String message) {
        super(message);
    }
}
