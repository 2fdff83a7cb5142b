package com.garderen.shared.cache.standard;

import com.garderen.shared.cache.IPeriodical;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Calls {@link IPeriodical#onPeriod(long)} on each registered periodical once per period, on daemon threads, so that a
 * program using the cache can still exit.
 */
public class PeriodicalManager {

  /** Logger */
  private static final Logger LOG = Logger.getLogger(PeriodicalManager.class);

  /** Registered periodicals */
  private final List<Registration> registrations = new ArrayList<Registration>();

  /** Pool of this manager, created on the first registration that does not name one */
  private ScheduledExecutorService pool;

  /** Period in milliseconds */
  private long period;

  /**
   * Creates a manager with a period of {@link IPeriodical#DEFAULT_PERIOD_MSEC}.
   */
  public PeriodicalManager() {
    this(IPeriodical.DEFAULT_PERIOD_MSEC);
  }

  /**
   * @param period milliseconds between two invocations of a periodical
   */
  public PeriodicalManager(long period) {
    // Must be positive by the time a periodical is registered, as scheduleWithFixedDelay rejects a
    // delay of zero or less.
    this.period = period;
  }

  /**
   * Creates a pool of daemon threads that periodicals can share.
   * 
   * @param size number of threads
   * @param name prefix of the thread names
   * @return the pool
   */
  public static ScheduledExecutorService createPool(int size, final String name) {
    final AtomicInteger count = new AtomicInteger();
    // Daemon threads named after the prefix: "name-1", "name-2", and so on.
    return Executors.newScheduledThreadPool(size, runnable -> {
      Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
      thread.setDaemon(true);
      return thread;
    });
  }

  /**
   * Registers a periodical on the pool of this manager.
   */
  public synchronized void register(IPeriodical periodical) {
    // One shared single thread pool, so periodicals registered this way run one after another,
    // never at the same time.
    if (pool == null) {
      pool = createPool(1, "PeriodicalManager");
    }
    register(periodical, pool);
  }

  /**
   * Registers a periodical on the given pool.
   */
  public synchronized void register(IPeriodical periodical, ScheduledExecutorService executor) {
    Registration registration = new Registration(periodical, executor);
    registrations.add(registration);
    // The first run comes one full period after registration. With a fixed delay, a slow run
    // pushes the next one back instead of overlapping it.
    registration.schedule(period);
  }

  /**
   * Changes the period of all registered periodicals.
   * 
   * @param period milliseconds between two invocations of a periodical
   */
  public synchronized void setTimePeriod(long period) {
    this.period = period;
    for (Registration registration : registrations) {
      // A run in progress finishes. The new period then counts from now, for the first run too.
      registration.cancel();
      registration.schedule(period);
    }
  }

  /**
   * Stops invoking the registered periodicals.
   */
  public synchronized void stop() {
    for (Registration registration : registrations) {
      registration.cancel();
    }
    registrations.clear();
    // Only the pool of this manager is shut down. Executors passed in by callers keep running,
    // with these tasks cancelled.
    if (pool != null) {
      pool.shutdown();
      // A later register creates a new pool.
      pool = null;
    }
  }

  /**
   * A periodical scheduled on a pool.
   */
  private static final class Registration implements Runnable {
    private final IPeriodical periodical;
    private final ScheduledExecutorService executor;
    private ScheduledFuture<?> future;

    private Registration(IPeriodical periodical, ScheduledExecutorService executor) {
      this.periodical = periodical;
      this.executor = executor;
    }

    private void schedule(long period) {
      future = executor.scheduleWithFixedDelay(this, period, period, TimeUnit.MILLISECONDS);
    }

    private void cancel() {
      future.cancel(false);
    }

    public void run() {
      // An exception escaping run would suppress every later execution of this scheduled task.
      try {
        periodical.onPeriod(System.currentTimeMillis());
      } catch (Throwable t) {
        // a failure must not end the schedule of the periodical
        LOG.error("Periodical " + periodical + " failed", t);
      }
    }
  }
}
