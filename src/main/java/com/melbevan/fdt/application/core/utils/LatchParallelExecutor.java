package com.melbevan.fdt.application.core.utils;

import com.melbevan.etis.runtime.apps.otx.utils.types.GuardedValue;
import com.melbevan.etis.runtime.apps.otx.utils.types.hmi.Screen;
import com.melbevan.etis.runtime.apps.otx.utils.types.hmi.ScreenVariable;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Blocks the calling (hook-up) thread until its screen is answered: each executor counts the latch down when the
 * screen closes or when one of the guarded values changes.
 */
public class LatchParallelExecutor {

    private static final Logger LOG = LoggerFactory.getLogger(LatchParallelExecutor.class);

    private static final long SCREEN_POLL_MILLIS = 50;

    private final CountDownLatch latch;
    private final ExecutorService executor;

    public LatchParallelExecutor(int numberOfExecutors) {
        latch = new CountDownLatch(numberOfExecutors);
        executor = Executors.newFixedThreadPool(numberOfExecutors);
    }

    /**
     * Starts the watchers; returns at once.
     *
     * @param screenVar the screen to wait for
     * @param guardVal the values whose change releases the latch
     */
    public void runExecutors(ScreenVariable screenVar, GuardedValue<?>... guardVal) throws InterruptedException {
        if (screenVar != null) {
            executor.execute(() -> {
                try {
                    Screen screen = (Screen) screenVar.getValue();
                    while (screen != null && !screen.isClosed()) {
                        Thread.sleep(SCREEN_POLL_MILLIS);
                    }
                } catch (InterruptedException e) {
                    LOG.warn("Interrupted while waiting for the screen", e);
                    Thread.currentThread().interrupt();
                }
                latch.countDown();
            });
        }
        for (GuardedValue<?> value : guardVal) {
            value.addValueChangeListener(event -> latch.countDown());
        }
    }

    public CountDownLatch getLatch() {
        return latch;
    }

    /**
     * Waits until the latch is released, then stops the executors.
     */
    public void closeExecutors() throws InterruptedException {
        try {
            latch.await();
        } finally {
            executor.shutdownNow();
        }
    }
}
