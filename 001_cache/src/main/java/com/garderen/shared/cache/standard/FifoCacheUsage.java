/*
 * Usage map kept in insertion order, so scans visit the earliest-added keys first.
 */
package com.garderen.shared.cache.standard;

import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

/**
 * First-in first-out cache usage
 */
public class FifoCacheUsage<K, V> extends BaseCacheUsage<K, V> {
  private static final Logger LOGGER = Logger.getLogger(FifoCacheUsage.class);

  public FifoCacheUsage() {
    // Passing false selects insertion order, so putting an existing key again does not move it.
    super(new LinkedHashMap<K, V>(16, 0.75f, false));
  }
}
