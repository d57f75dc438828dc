// Stand-in for the host's performance tracker: one timed operation, logged when it ends.
package com.melbevan.fdrs.core.perf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A timed operation: start, then succeed or fail; the duration is logged. */
public class Operation {

    private static final Logger LOG = LoggerFactory.getLogger(Operation.class);

    private final String owner;
    private final String name;
    private final String category;
    private final int timeoutMs;
    private long startNanos = -1;
    private long durationMs = -1;

    Operation(String owner, String name, String category, int timeoutMs) {
        this.owner = owner;
        this.name = name;
        this.category = category;
        this.timeoutMs = timeoutMs;
    }

    public void start() {
        startNanos = System.nanoTime();
        LOG.debug("[perf] {} started ({}, {})", name, owner, category);
    }

    public void succeed() {
        end();
        LOG.debug("[perf] {} succeeded in {} ms", name, durationMs);
    }

    public void fail(String error) {
        end();
        LOG.debug("[perf] {} failed after {} ms: {}", name, durationMs, error);
    }

    private void end() {
        durationMs = startNanos < 0 ? 0 : (System.nanoTime() - startNanos) / 1_000_000;
        if (timeoutMs > 0 && durationMs > timeoutMs) {
            LOG.warn("[perf] {} took {} ms, over its {} ms timeout", name, durationMs, timeoutMs);
        }
    }

    @Override
    public String toString() {
        return "Operation[" + name + ", " + category + ", " + durationMs + " ms]";
    }
}
