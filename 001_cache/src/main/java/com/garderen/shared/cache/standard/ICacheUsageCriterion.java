package com.garderen.shared.cache.standard;

/**
 * Implementations may keep state across calls. MemoryBasedCriterion keeps a running total, so use
 * one instance per selection.
 */
public interface ICacheUsageCriterion<K, V> {
  /**
   * @return true if the given entry is selected
   */
  boolean isSatisfied(K key, V value);

  /**
   * @return true if further entries may be selected
   */
  boolean hasMore();
}
