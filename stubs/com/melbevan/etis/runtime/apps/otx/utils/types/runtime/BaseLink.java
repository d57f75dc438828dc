// Stand-in for the OTX runtime's link: a target that a screen text item can point to; compared by value.
package com.melbevan.etis.runtime.apps.otx.utils.types.runtime;

import java.util.Objects;

public class BaseLink {

    private final String target;

    public BaseLink(String target) {
        this.target = target;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BaseLink && Objects.equals(target, ((BaseLink) o).target);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(target);
    }

    @Override
    public String toString() {
        return "link:" + target;
    }
}
