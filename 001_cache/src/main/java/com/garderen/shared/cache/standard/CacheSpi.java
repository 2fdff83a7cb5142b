package com.garderen.shared.cache.standard;

import com.garderen.shared.cache.ICache;
import com.garderen.shared.cache.ICacheDataSource;
import com.garderen.shared.cache.ICacheStrategy;

import java.util.List;

/**
 * Extends ICache with a check of a proposed strategy list and data source against this cache.
 */
public interface CacheSpi<K, V> extends ICache<K, V> {

  /**
   * Validates the new cache configuration.
   * @param strategies the cache strategies
   * @param implementation the cache data source
   * @return boolean
   */
  public boolean validateConfiguration(List<? extends ICacheStrategy<K, V>> strategies, ICacheDataSource<K, V> implementation);
}
