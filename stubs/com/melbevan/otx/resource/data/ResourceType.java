// Stand-in for the host platform's kinds of downloadable resource.
package com.melbevan.otx.resource.data;

public enum ResourceType {
    HOOK_UP_SCREEN
}
