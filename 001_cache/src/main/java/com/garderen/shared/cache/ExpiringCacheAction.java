package com.garderen.shared.cache;

import java.util.Collection;

/**
 * An expiring cache action which removes the affected keys from the store.
 */
public class ExpiringCacheAction<K, V> extends CacheAction<K, V> implements
    IExpiringCacheAction<K, V> {

  @Override
  public void onAction(K key) {
    getStore().remove(key);
  }

  @Override
  public void onActions(Collection<? extends K> keys) {
    // The whole batch goes to the store in one removeAll call, not key by key.
    getStore().removeAll(keys);
  }
}
