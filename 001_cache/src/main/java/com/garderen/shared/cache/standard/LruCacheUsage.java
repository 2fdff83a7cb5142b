/*
 * Gives BaseCacheUsage an access-ordered LinkedHashMap, so reads and writes move entries last and
 * iteration runs least recently used first.
 */
package com.garderen.shared.cache.standard;

import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class LruCacheUsage<K, V> extends BaseCacheUsage<K, V> {
  private static final Logger LOGGER = Logger.getLogger(LruCacheUsage.class);

  public LruCacheUsage() {
    super(new LinkedHashMap<K, V>(16, 0.75f, true));
  }
}
