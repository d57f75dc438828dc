// Stand-in for the host's regional settings of the user: language and country.
package com.melbevan.otx.services.user.config;

import com.melbevan.etis.beans.CountryCode;
import com.melbevan.etis.beans.LanguageCode;

public class RegionalSettings {

    private final LanguageCode language;
    private final CountryCode country;

    public RegionalSettings(LanguageCode language, CountryCode country) {
        this.language = language;
        this.country = country;
    }

    public LanguageCode getLanguage() {
        return language;
    }

    public CountryCode getCountry() {
        return country;
    }
}
