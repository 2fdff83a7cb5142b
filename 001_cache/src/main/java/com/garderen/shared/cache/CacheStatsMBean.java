/*
 * Read-only management view of a cache: its name, get, put and invalidate counts, update and hit
 * ratios, and current number of entries.
 */
package com.garderen.shared.cache;

public interface CacheStatsMBean {

  public String getCacheName();

  public long getGetCount();

  public long getPutCount();

  public long getInvalidateCount();

  public float getUpdateRatio();

  public float getHitRatio();

  public int getNumberOfEntries();
}
