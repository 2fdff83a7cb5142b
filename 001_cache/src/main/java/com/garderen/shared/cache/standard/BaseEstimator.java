/*
 * Caches memory estimates per object, so a subclass computes each object's size once.
 * memoryUsageInBytes looks up a Key built from the object's class and identity hash code. On a
 * miss it calls calculateMemoryUsageInBytes and stores the result in a ShortTermKvpStore.
 */
package com.garderen.shared.cache.standard;

import com.garderen.shared.cache.IMemoryUsageEstimator;
import com.garderen.shared.cache.ShortTermKvpStore;

import org.apache.log4j.Logger;

/**
 * A memory usage estimation implementation, intended for OO memory usage roll-up and caching of memory usage per object
 */
public abstract class BaseEstimator<V> implements IMemoryUsageEstimator<V> {
  private static final Logger LOGGER = Logger.getLogger(BaseEstimator.class);

  private ShortTermKvpStore<BaseEstimator<V>.Key, Long> estimates = new ShortTermKvpStore<Key, Long>();

  protected BaseEstimator() {
  }

  public long memoryUsageInBytes(V value) {
    // Lookup goes by identity rather than equals, so two equal but distinct objects get separate
    // estimates; a null value throws, since the Key constructor calls getClass.
    Long estimate = this.estimates.get(new Key(value));
    if (estimate == null) {
      estimate = this.calculateMemoryUsageInBytes(value);
      this.estimates.put(new Key(value), estimate);
    }
    return estimate;
  }

  /**
   * Called only when no estimate is cached for this exact object.
   */
  protected abstract long calculateMemoryUsageInBytes(V value);

  /**
   * Key class to use for caching the memory usage by identity
   */
  protected class Key {
    private final Class cls;
    private final int code;

    public Key(V value) {
      this.cls = value.getClass();
      // The identity hash code ignores any overridden hashCode, so mutating the object never
      // changes its key.
      this.code = System.identityHashCode(value);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      BaseEstimator<V>.Key key = (BaseEstimator<V>.Key) o;

      if (this.code != key.code) return false;
      if (!this.cls.equals(key.cls)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result;
      result = this.cls.hashCode();
      // Combines the class hash and identity code with the usual multiplier of 31, using the same
      // two fields that equals compares.
      result = 31 * result + this.code;
      return result;
    }
  }
}
