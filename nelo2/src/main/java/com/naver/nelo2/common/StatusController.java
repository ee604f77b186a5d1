package com.naver.nelo2.common;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A single busy flag that lets only one request run at a time.
 */
public class StatusController {

    private final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * @return whether a request is currently in progress
     */
    public boolean isRunning() {
        return running.get();
    }

    /**
     * Marks the current request as finished.
     */
    public void end() {
        running.set(false);

    }

    /**
     * Tries to mark a request as started.
     * @return true if a request was already in progress, false if this call started it
     */
    public boolean start() {
        // compareAndSet lets exactly one caller win. The result is inverted: true means busy.
        return !running.compareAndSet(false, true);
    }
}
