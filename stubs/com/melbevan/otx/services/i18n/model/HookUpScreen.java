// Stand-in for the host's hook-up screen: the screen's XML contents.
package com.melbevan.otx.services.i18n.model;

public class HookUpScreen {

    private final String contents;

    public HookUpScreen(String contents) {
        this.contents = contents;
    }

    public String getContents() {
        return contents;
    }
}
