// Stand-in for the host's performance tracking: hands out timed operations.
package com.melbevan.fdrs.core.perf;

/** Creates timed operations. */
public final class OperationManager {

    private OperationManager() {
    }

    /**
     * @param owner the class that runs the operation
     * @param name what the operation does
     * @param category the category (or parent operation) it belongs to, may be null
     */
    public static Operation getOperation(String owner, String name, String category) {
        return new Operation(owner, name, category, -1);
    }

    /** As {@link #getOperation(String, String, String)}, warning when the operation takes longer than timeoutMs. */
    public static Operation getOperation(String owner, String name, String category, int timeoutMs) {
        return new Operation(owner, name, category, timeoutMs);
    }
}
