// Stand-in for the host platform's checked failure of the translation (i18n) service.
package com.melbevan.otx.services.i18n;

public class TranslationException extends Exception {

    private static final long serialVersionUID = 1L;

    public TranslationException(String message) {
        super(message);
    }
}
