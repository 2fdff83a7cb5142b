/*
 * Fixed-size LRU strategy that makes room before entries are written. onPut picks keys to evict
 * for a single new key, and onPutAll either evicts for the whole batch or refuses it with
 * CacheOverflowException, in the same way as the hard FIFO strategy but over LRU usage.
 */
package com.garderen.shared.cache;

import com.garderen.shared.cache.standard.ICacheUsage;
import com.garderen.shared.cache.standard.ICacheUsageCriterion;
import com.garderen.shared.cache.standard.TopNExceptKeyCriterion;
import com.garderen.shared.cache.standard.TopNExceptKeysCriterion;

import java.util.Collection;
import java.util.Map;

/**
 * A strategy which throws an exception when the numbers of entries exceeds the
 * given
 * max.
 *
 */
public class HardLeastRecentlyUsedStrategy<K, V> extends
    LeastRecentlyUsedStrategy<K, V> {

  public HardLeastRecentlyUsedStrategy(int sizeOfCache) {
    super(sizeOfCache);
  }

  public HardLeastRecentlyUsedStrategy(ICacheAction<K, V> action, int sizeOfCache) {
    super(action, sizeOfCache);
  }

  public void onPut(K key, V value, Map properties)
      throws CacheException {
    ICacheUsage<K, V> usage = getUsage();
    // Replacing a key already tracked does not add an entry, so nothing is evicted.
    if (!usage.containsKey(key)) {
      // Example: 10 tracked entries and size 10 give 11, so the criterion asks for the top 1 key
      // in usage order, never the key being put.
      int totalEntries = usage.size() + 1;
      ICacheUsageCriterion<K, V> criterion
          = new TopNExceptKeyCriterion<K, V>(totalEntries - getSizeOfCache(), key);
      Collection<K> killList = usage.topKeys(criterion);
      getCacheAction().onActions(killList);
    }
  }

  @Override
  public void onPutAll(Map<? extends K, ? extends V> keyValuePairs, Map properties) throws CacheException {
    ICacheUsage<K, V> usage = getUsage();
    int totalEntries = usage.size() + keyValuePairs.size();
    TopNExceptKeysCriterion<K, V> criterion = new TopNExceptKeysCriterion<K, V>(totalEntries - getSizeOfCache(), keyValuePairs);
    Collection<K> killList = usage.topKeys(criterion);
    // The new-entry count is the batch size less the criterion's failing count and the number of
    // keys chosen for eviction. The check below runs before any eviction, so a thrown overflow
    // leaves the cache unchanged.
    int newEntries = keyValuePairs.size() - (criterion.getNumberFailing() + killList.size());
    totalEntries = usage.size() + newEntries;
    if (totalEntries <= getSizeOfCache()) {
      getCacheAction().onActions(killList);
    } else {
      throw new CacheOverflowException("Attempting to put " + newEntries + " keys in cache of size " + getSizeOfCache());
    }
  }

}
