// Stand-in for the host's tool types that own vehicle files, each with its file-extension prefix.
package com.melbevan.otx.services.vehicle.file;

public enum ToolType {
    NONE(""),
    DATALOGGER("dl"),
    CFR("cfr");

    private final String extensionPrefix;

    ToolType(String extensionPrefix) {
        this.extensionPrefix = extensionPrefix;
    }

    public String getExtensionPrefix() {
        return extensionPrefix;
    }
}
