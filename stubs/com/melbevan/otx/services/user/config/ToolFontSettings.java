// Stand-in for the host's per-tool font size setting.
package com.melbevan.otx.services.user.config;

public class ToolFontSettings {

    private String toolName;
    private int size;

    public String getToolName() {
        return toolName;
    }

    public void setToolName(String toolName) {
        this.toolName = toolName;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    @Override
    public String toString() {
        return toolName + ":" + size;
    }
}
