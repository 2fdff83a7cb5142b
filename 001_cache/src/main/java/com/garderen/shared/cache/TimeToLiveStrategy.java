/*
 * Expires each entry a fixed time after it was added, because reads never push its expiration time
 * back.
 */
package com.garderen.shared.cache;

import java.util.Map;

public class TimeToLiveStrategy<K, V> extends TimeBasedStrategy<K, V> {

  public TimeToLiveStrategy(long defaultTimeout) {
    super(defaultTimeout);
  }

  public TimeToLiveStrategy(ICacheAction<K, V> action, long defaultTimeout) {
    super(action, defaultTimeout);
  }

  public void onGet(K key, Map properties) throws CacheException {
    // Keys that are no longer tracked are not reported to the cache action.
    if (this.containsKey(key)) {
      this.getCacheAction().onGet(key, properties);
    }
  }

}
