// Stand-in for the host platform's failure of the notifier service (unchecked: callers catch it around invoke).
package com.melbevan.otx.services.notifier;

public class NotifierException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NotifierException(String message) {
        super(message);
    }
}
