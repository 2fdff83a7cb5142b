/*
 * Base for cache strategies. It binds a strategy to a single store and turns each bulk callback
 * into one single-key callback per element, so subclasses only supply per-key callbacks such as
 * onGet, onPut, onInvalidate and onAdd. Per-key strategy data is kept in the store, with this
 * strategy passed as the slot it belongs to.
 */
package com.garderen.shared.cache;

import java.util.Collection;
import java.util.Map;

public abstract class CacheStrategy<K, V> implements ICacheStrategy<K, V> {

  private IStore<K, V> store;

  /**
   * Once a non-null store is set, any further call throws IllegalStateException, even with the
   * same store, so rebinding needs a new strategy instance.
   */
  public void setStore(IStore<K, V> store) {
    if (this.store == null) {
      this.store = store;
    } else {
      throw new IllegalStateException("Store was already set");
    }
  }

  public final IStore<K, V> getStore() {
    return store;
  }

  /**
   * Every per-key call gets the same properties map; an exception from one key stops the loop, and
   * later keys are never reported.
   */
  public void onGetAll(Collection<? extends K> keys,
                       Map properties) throws CacheException {
    for (K k : keys) {
      onGet(k, properties);
    }
  }

  public void onPutAll(Map<? extends K, ? extends V> keyValuePairs,
                       Map properties) throws CacheException {
    for (Map.Entry<? extends K, ? extends V> e : keyValuePairs.entrySet()) {
      onPut(e.getKey(), e.getValue(), properties);
    }
  }

  public void onInvalidateAll(Collection<? extends K> keys)
      throws CacheException {
    for (K k : keys) {
      onInvalidate(k);
    }
  }

  public void onAddAll(Map<? extends K, ? extends V> keyValuePairs,
                       Map properties) {
    for (Map.Entry<? extends K, ? extends V> entry : keyValuePairs.entrySet()) {
      onAdd(entry.getKey(), entry.getValue(), properties);
    }
  }

  public void onRemoveAll(Collection<? extends K> keys) {
    for (K k : keys) {
      onRemove(k);
    }
  }

  protected Object getStrategyData(K k) {
    return getStore().getStrategyData(k, this);
  }

  /**
   * Passes this strategy to the store so that strategies sharing one store keep separate data for
   * the same key; the two-argument overload below passes false for overwrite.
   */
  protected Object setStrategyData(K k, Object o, boolean overwrite) {
    return getStore().setStrategyData(k, this, o, overwrite);
  }

  protected Object setStrategyData(K k, Object o) {
    return setStrategyData(k, o, false);
  }
}
