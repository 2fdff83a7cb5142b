/*
 * Size-based strategy whose usage tracker is a FifoCacheUsage. Adds are forwarded to the cache
 * action first and then recorded in usage, while gets reach the action only for keys usage already
 * tracks. Subclasses decide what happens on put.
 */
package com.garderen.shared.cache;

import com.garderen.shared.cache.standard.FifoCacheUsage;

import java.util.Map;

/**
 * A size-based strategy which tracks entries in the order they were added.
 */
public abstract class FirstInFirstOutStrategy<K, V> extends SizeBasedStrategy<K, V> {

  public FirstInFirstOutStrategy(int sizeOfCache) {
    super(sizeOfCache);
    setUsage(new FifoCacheUsage<K, V>());
  }

  public FirstInFirstOutStrategy(ICacheAction<K, V> action,
                                 int sizeOfCache) {
    super(action, sizeOfCache);
    setUsage(new FifoCacheUsage<K, V>());
  }

  /**
   * A get for an untracked key is dropped, so the action hears only about keys the strategy knows.
   */
  public void onGet(K key, Map properties) throws CacheException {
    if (getUsage().containsKey(key)) {
      getCacheAction().onGet(key, properties);
    }
  }

  public void onAdd(K key, V value, Map properties) {
    getCacheAction().onAdd(key, value, properties);
    getUsage().put(key, value);
  }
}
