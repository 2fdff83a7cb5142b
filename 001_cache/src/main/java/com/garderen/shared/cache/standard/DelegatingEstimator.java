package com.garderen.shared.cache.standard;

import com.garderen.shared.cache.IMemoryUsage;

import org.apache.log4j.Logger;

/**
 * A memory usage estimation implementation, intended for OO memory usage roll-up,
 * in which the class is capable of returning its own value
 */
public class DelegatingEstimator<V extends IMemoryUsage> extends BaseEstimator<V> {
  private static final Logger LOGGER = Logger.getLogger(DelegatingEstimator.class);

  /**
   * Asks the value itself. BaseEstimator caches the result per instance, so later changes to the
   * value are not reflected while that estimate is stored.
   */
  @Override
  protected long calculateMemoryUsageInBytes(V value) {
    return value.memoryUsageInBytes();
  }
}
