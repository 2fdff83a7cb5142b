/*
 * LRU strategy that keeps a running estimate of the bytes held in the cache. Before a put it picks
 * top usage entries to evict until the estimate fits under maxUsage, and throws
 * CacheOverflowException when it cannot. onAdd and onRemove keep the total in step with usage,
 * reading a key's old value before the superclass updates usage. The estimator supplies per-value
 * sizes and, if it is also periodical, receives the period ticks.
 */
package com.garderen.shared.cache;

import com.garderen.shared.cache.standard.ICacheUsage;
import com.garderen.shared.cache.standard.MemoryBasedCriterion;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * A least-recently-used strategy which throws an exception if an attempt is
 * made to exceed the maximum estimated memory usage when putting entries into
 * a cache.
 */
public class HardHeapLimitedLruStrategy<K, V> extends
    LeastRecentlyUsedStrategy<K, V> implements IPeriodical {

  private static final Logger LOGGER = Logger.getLogger(HardHeapLimitedLruStrategy.class);

  /**
   * Byte ceiling for the estimated total; a total equal to it is allowed, and only a larger one
   * throws.
   */
  private final long maxUsage;
  /**
   * Sum of the estimated sizes of tracked values, changed only by onAdd, onRemove and onRemoveAll.
   * Sizes are estimated again at each call, so an estimator that gives a different size for the
   * same value makes the total drift.
   */
  private final AtomicLong currentTotalUsage;
  private IMemoryUsageEstimator<V> estimator;
  private IPeriodical periodicalEstimator;

  public HardHeapLimitedLruStrategy(int sizeofCache,
                                    long maxUsage,
                                    IMemoryUsageEstimator<V> estimator
  ) {
    super(sizeofCache);
    this.maxUsage = maxUsage;
    currentTotalUsage = new AtomicLong();
    this.estimator = estimator;
    if (estimator instanceof IPeriodical) {
      this.periodicalEstimator = (IPeriodical)estimator;
    }
  }

  public HardHeapLimitedLruStrategy(long maxUsage,
                                    IMemoryUsageEstimator<V> estimator
  ) {
    // Integer.MAX_VALUE as the entry count leaves memory as the bound that matters in practice.
    this(Integer.MAX_VALUE, maxUsage, estimator);
  }

  public HardHeapLimitedLruStrategy(ICacheAction<K, V> action,
                                    int sizeofCache,
                                    long maxUsage,
                                    IMemoryUsageEstimator<V> estimator) {
    super(action, sizeofCache);
    this.maxUsage = maxUsage;
    currentTotalUsage = new AtomicLong();
    this.estimator = estimator;
    if (estimator instanceof IPeriodical) {
      this.periodicalEstimator = (IPeriodical)estimator;
    }
  }

  public HardHeapLimitedLruStrategy(ICacheAction<K, V> action,
                                    long maxUsage,
                                    IMemoryUsageEstimator<V> estimator) {
    this(action, Integer.MAX_VALUE, maxUsage, estimator);
  }

  public long getCurrentTotalUsage() {
    return currentTotalUsage.get();
  }

  public void onPut(final K key,
                    V value,
                    Map properties
  ) throws CacheException {

    ICacheUsage<K, V> usage = getUsage();
    // Only new keys are checked; replacing an existing key skips the memory check entirely.
    if (!usage.containsKey(key)) {
      long totalMemory = currentTotalUsage.get() +
          estimator.memoryUsageInBytes(value);
      // The criterion is asked to free totalMemory minus maxUsage bytes, e.g. current 900 plus a
      // new value of 200 against a maximum of 1000 gives 100 bytes to free.
      MemoryBasedCriterion<K, V> criterion
          = new MemoryBasedCriterion<K, V>(totalMemory - maxUsage, estimator) {
        @Override
        public boolean isSatisfied(K k, V v) {
          // never evict the key being put
          return (!key.equals(k)) && super.isSatisfied(k, v);
        }
      };
      Collection<K> killList = usage.topKeys(criterion);
      // The criterion's total is subtracted as the bytes freed by the keys it chose.
      totalMemory -= criterion.getTotal();
      // Tested before any eviction runs, so an overflow leaves every entry in place.
      if (totalMemory > maxUsage) {
        throw new CacheOverflowException("Attempting to put " + totalMemory + " bytes in cache limted to " + maxUsage + " bytes");
      }
      getCacheAction().onActions(killList);
    }
  }

  @Override
  public void onPutAll(Map<? extends K, ? extends V> keyValuePairs, Map properties) throws CacheException {
    // Batch estimate: each new value's size is added and a replaced value's old size taken off,
    // e.g. current 500 plus 300 for a key whose old value was 100 gives 700.
    long totalMemory = currentTotalUsage.get();
    ICacheUsage<K, V> usage = getUsage();
    for (Map.Entry<? extends K, ? extends V> e : keyValuePairs.entrySet()) {
      totalMemory += estimator.memoryUsageInBytes(e.getValue());
      V oldValue = usage.get(e.getKey());
      if (oldValue != null) {
        totalMemory -= estimator.memoryUsageInBytes(oldValue);
      }
    }
    // Keys in the batch are never evicted, even ones already cached, since they are about to be
    // replaced.
    MemoryBasedCriterion<K, V> criterion = new MemoryBasedCriterion<K, V>(totalMemory - maxUsage, estimator) {
      @Override
      public boolean isSatisfied(K k, V v) {
        return !(keyValuePairs.containsKey(k)) && super.isSatisfied(k, v);
      }
    };

    Collection<K> killList = usage.topKeys(criterion);
    totalMemory -= criterion.getTotal();
    if (totalMemory <= maxUsage) {
      getCacheAction().onActions(killList);
    } else {
      throw new CacheOverflowException("Attempting to put " + totalMemory + " bytes in cache limted to " + maxUsage + " bytes");
    }
  }

  @Override
  public void onAdd(K key, V value, Map properties) {
    // The old value is read before super.onAdd replaces it in usage, so the total changes by the
    // size difference for a replacement or by the full size for a new key.
    V oldValue = getUsage().get(key);
    if (oldValue != null) {
      currentTotalUsage.addAndGet(estimator.memoryUsageInBytes(value) - estimator.memoryUsageInBytes(oldValue));
    } else {
      currentTotalUsage.addAndGet(estimator.memoryUsageInBytes(value));
    }
    super.onAdd(key, value, properties);
  }

  /*
   * Adds each item through onAdd, so that its estimated usage is counted.
   */
  @Override
  public void onAddAll(Map<? extends K, ? extends V> items, Map properties) {
    for (Map.Entry<? extends K, ? extends V> e : items.entrySet()) {
      onAdd(e.getKey(), e.getValue(), properties);
    }
  }

  @Override
  public void onRemove(K key) {
    // Must run before super.onRemove drops the key; afterwards the old value is gone and its size
    // would stay in the total.
    V oldValue = getUsage().get(key);
    if (oldValue != null) {
      currentTotalUsage.addAndGet(-estimator.memoryUsageInBytes(oldValue));
    }
    super.onRemove(key);
  }

  @Override
  public void onRemoveAll() {
    // Set to zero instead of subtracting each size, since all tracked entries leave at once.
    currentTotalUsage.set(0);
    super.onRemoveAll();
  }

  /*
   * Forwards the period to the estimator if it is periodical.
   */
  public void onPeriod(long now) {
    // Ticks are dropped when the estimator is not periodical.
    if (periodicalEstimator != null) {
      periodicalEstimator.onPeriod(now);
    }
  }

}
