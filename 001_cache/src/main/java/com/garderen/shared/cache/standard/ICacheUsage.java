package com.garderen.shared.cache.standard;

import java.util.List;
import java.util.Map;

/**
 * A working set of cache entries. How entries rank from most to least valuable is up to the
 * implementation. The criterion given to topKeys and topEntries decides only which entries are
 * selected and when selection stops.
 */
public interface ICacheUsage<K, V> {

  /**
   * Get the matching value for the given key, return null if no match
   * 
   * @param key
   */
  V get(K key);

  /**
   * Associate the given key with the specified value
   * 
   * @param key
   * @param value
   */
  void put(K key, V value);

  /**
   * Associate all the specified keys with the corresponding values
   * 
   * @param keysAndValues
   */
  void putAll(Map<? extends K, ? extends V> keysAndValues);

  /**
   * @param key
   * @return true if the given key has a match in the working set, false otherwise
   */
  boolean containsKey(K key);

  int size();

  /**
   * Select the top (most valuable) keys according to the given criterion. The returned values are ordered from 'most
   * valuable' to 'least valuable'.
   * 
   * @param criteria
   */
  public List<K> topKeys(ICacheUsageCriterion<K, V> criteria);

  /**
   * Select the top (most valuable) entries according to the given criterion. The returned values are ordered from 'most
   * valuable' to 'least valuable'.
   * 
   * @param criteria
   */
  public List<Map.Entry<K, V>> topEntries(ICacheUsageCriterion<K, V> criteria);

  /**
   * Remove the mapping for given key
   * 
   * @param key
   */
  V remove(K key);

  /**
   * Remove all mappings
   */
  void clear();
}
