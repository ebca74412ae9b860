package org.bradetia.util.progress;

import org.apache.log4j.Logger;

/**
 * Base of long running generators: times their steps. Each {@link #resetTimer()} starts a new
 * step and logs (debug) how long the previous one took.
 */
public abstract class DefaultProgressSensor {

    private static final Logger log = Logger.getLogger(DefaultProgressSensor.class);

    private long timerStart = System.nanoTime();

    /** Starts the time measurement of a new step. */
    protected void resetTimer() {
        long now = System.nanoTime();
        if (log.isDebugEnabled()) {
            log.debug(getClass().getSimpleName() + ": step took " + (now - timerStart) / 1_000_000L + " ms");
        }
        timerStart = now;
    }
}
