// Stand-in for the host's display helpers: runs UI work without a real window (the stand-in popups print instead).
package com.melbevan.fdt.hmi.core.widgets;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DisplayUtils {

    /** One "UI thread" for asynchronous work, so that it runs in the order it was posted. */
    private static final ExecutorService UI = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "standin-display");
        thread.setDaemon(true);
        return thread;
    });

    private DisplayUtils() {
    }

    /** Runs the work now, on the caller's thread, and returns when it is done. */
    public static void syncExec(Runnable runnable) {
        runnable.run();
    }

    /** Runs the work later, on the stand-in UI thread, and returns at once. */
    public static void asyncExec(Runnable runnable) {
        UI.execute(runnable);
    }
}
