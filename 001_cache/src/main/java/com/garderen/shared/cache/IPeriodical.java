package com.garderen.shared.cache;

/**
 * Defines a periodical of fixed {@link #DEFAULT_PERIOD_MSEC} duration that calls
 * {@link #onPeriod(long)} at regularly scheduled events.
 */
public interface IPeriodical {

    /**
     * Length of period in milliseconds (approximate).
     */
    public static final long DEFAULT_PERIOD_MSEC = 15000L;

    /**
     * Method invoked when period elapses.
     * 
     * @param now current time on master clock
     */
    public void onPeriod(long now);

}
