// Stand-in for the ETIS country code bean: a two-character country code (e.g. "US").
package com.melbevan.etis.beans;

import java.util.Objects;

public final class CountryCode {

    private final String twoCharacterCode;

    public CountryCode(String twoCharacterCode) {
        this.twoCharacterCode = twoCharacterCode;
    }

    public String getTwoCharacterCode() {
        return twoCharacterCode;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CountryCode && Objects.equals(twoCharacterCode, ((CountryCode) o).twoCharacterCode);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(twoCharacterCode);
    }

    @Override
    public String toString() {
        return twoCharacterCode;
    }
}
