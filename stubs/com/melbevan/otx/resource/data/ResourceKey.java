// Stand-in for the host platform's key of a resource: its type, id, language and country.
package com.melbevan.otx.resource.data;

import com.melbevan.etis.beans.CountryCode;
import com.melbevan.etis.beans.LanguageCode;

import java.util.Objects;

public class ResourceKey {

    private final ResourceType type;
    private final String id;
    private final LanguageCode language;
    private final CountryCode country;

    public ResourceKey(ResourceType type, String id, LanguageCode language, CountryCode country) {
        this.type = type;
        this.id = id;
        this.language = language;
        this.country = country;
    }

    public ResourceType getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ResourceKey)) {
            return false;
        }
        ResourceKey key = (ResourceKey) other;
        return type == key.type && Objects.equals(id, key.id) && Objects.equals(language, key.language)
                && Objects.equals(country, key.country);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, id, language, country);
    }

    @Override
    public String toString() {
        return type + ":" + id + "(" + language + "_" + country + ")";
    }
}
