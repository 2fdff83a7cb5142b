package com.garderen.shared.cache;

import java.util.Map;

/**
 * Strategies may subclass this as a convenience to reduce the amount of
 * overhead required in implementing particular callbacks.
 *
 *
 */
public class CacheStrategyAdapter<K, V> extends CacheStrategy<K, V> {

  /**
   * Every callback is a no-op. The inherited bulk callbacks loop over these, so they also do
   * nothing until overridden.
   */
  public void onGet(K key, Map properties) throws CacheException {
  }

  public void onPut(K key, V value, Map properties) throws CacheException {
  }

  public void onInvalidate(K key) throws CacheException {
  }

  public void onInvalidateAll() throws CacheException {
  }

  public void onAdd(K key, V value, Map properties) {
  }

  public void onRemove(K key) {
  }

  public void onRemoveAll() {
  }
}
