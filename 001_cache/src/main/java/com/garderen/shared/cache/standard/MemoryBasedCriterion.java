package com.garderen.shared.cache.standard;

import com.garderen.shared.cache.IMemoryUsageEstimator;

import org.apache.log4j.Logger;

/**
 * Selects entries until their estimated memory reaches targetMemory. The total is never reset.
 */
public class MemoryBasedCriterion<K, V> implements ICacheUsageCriterion<K, V> {
  private static final Logger LOGGER = Logger.getLogger(MemoryBasedCriterion.class);

  private final long targetMemory;

  private long total;

  private IMemoryUsageEstimator<V> estimator;

  /**
   * @param targetMemory
   * @param estimator
   */
  public MemoryBasedCriterion(long targetMemory, IMemoryUsageEstimator<V> estimator) {
    this.targetMemory = targetMemory;
    this.estimator = estimator;
  }

  /**
   * {@inheritDoc} <br>
   * Adds the estimated memory usage of the value to the running total; always satisfied.
   * 
   * @see com.garderen.shared.cache.standard.ICacheUsageCriterion#isSatisfied(Object, Object)
   */
  public boolean isSatisfied(K key, V value) {
    // Every entry is accepted, including the one that crosses the target. With a target of 100 and
    // entries of 60 and 50, both are taken, the total becomes 110, and only then does hasMore turn
    // false.
    total = total + estimator.memoryUsageInBytes(value);
    return true;
  }

  /**
   * {@inheritDoc} <br>
   * Compares the estimated memory usage with the target memory.
   * 
   * @see com.garderen.shared.cache.standard.ICacheUsageCriterion#hasMore()
   */
  public boolean hasMore() {
    return total < targetMemory;
  }

  public long getTotal() {
    return total;
  }
}
