// Stand-in for the host's checked exception: the requested screen cannot be opened.
package com.melbevan.etis.runtime.services.ui.screens.exceptions;

public class ScreenNotAvailableException extends Exception {

    private static final long serialVersionUID = 1L;

    public ScreenNotAvailableException(String message) {
        super(message);
    }
}
