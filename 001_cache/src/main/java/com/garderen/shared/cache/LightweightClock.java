package com.garderen.shared.cache;

import com.garderen.shared.cache.standard.PeriodicalManager;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * Lightweight, self-updating clock that prevents a system call to {@link System#currentTimeMillis()}.
 * 
 * A {@link PeriodicalManager} is instantiated with granularity 100 milliseconds. This is accurate
 * to within 100 milliseconds, an acceptable tolerance for cache strategies.
 */
public class LightweightClock implements IPeriodical {

    /**
     * Logger.
     */
    private static final Logger LOGGER = Logger.getLogger(LightweightClock.class);

    /**
     * Declared as a static variable so readers will get it inline.
     */
    private static final AtomicLong CURRENT_TIME = new AtomicLong(System.currentTimeMillis());

    /**
     * Period of the {@link PeriodicalManager}. Note: it's quite possible that the clock will not be
     * alone on the periodical so don't try to reconcile this value with {@link #DEFAULT_PERIOD_MSEC}.
     */
    private static final int PERIOD = 100;

    /**
     * Instance of the clock. It will self-register upon instantiation; a reference is retained so
     * that it stays reachable.
     */
    @SuppressWarnings("all")
    private static final LightweightClock INSTANCE = new LightweightClock();

    /**
     * Private constructor prevents external object instantiation.
     */
    private LightweightClock() {
        // Static fields initialize in textual order, so CURRENT_TIME exists before this
        // registration can trigger onPeriod. Readings lag the system clock by up to about one
        // period.
        new PeriodicalManager(PERIOD).register(this);
    }

    /**
     * Current master time. This method is invoked by the registered periodical.
     * 
     * @param now time in milliseconds
     */
    public void onPeriod(long now) {
        // A plain overwrite, so the value follows whatever time the manager passes, even if it
        // goes backward.
        CURRENT_TIME.set(now);
    }

    /**
     * Returns the current time in milliseconds as last set by the periodical.
     * 
     * @return the current time in milliseconds
     */
    public static long getCurrentTime() {
        // Before the first tick this returns the time the class was initialized.
        return CURRENT_TIME.get();
    }

}
