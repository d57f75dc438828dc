// Stand-in for the host's key of a hook-up screen: its hook-up id.
package com.melbevan.otx.services.i18n.model;

import java.util.Objects;

public class HookupScreenKey {

    private final String hookupId;

    public HookupScreenKey(String hookupId) {
        this.hookupId = hookupId;
    }

    public String getHookupId() {
        return hookupId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HookupScreenKey && Objects.equals(hookupId, ((HookupScreenKey) o).hookupId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(hookupId);
    }

    @Override
    public String toString() {
        return hookupId;
    }
}
