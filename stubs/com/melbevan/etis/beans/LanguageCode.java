// Stand-in for the ETIS language code bean: a language code (e.g. "en").
package com.melbevan.etis.beans;

import java.util.Objects;

public final class LanguageCode {

    private final String languageCode;

    public LanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LanguageCode && Objects.equals(languageCode, ((LanguageCode) o).languageCode);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(languageCode);
    }

    @Override
    public String toString() {
        return languageCode;
    }
}
