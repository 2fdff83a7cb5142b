package com.garderen.shared.cache;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * This class monitors the utilization of a cache and provides a management
 * interface for it.
 *
 */
public class CacheStats<K, V> extends CacheStrategy<K, V> implements
    CacheStatsMBean {

  /**
   * Hits and updates are judged against the key set below, not against the store.
   */
  private static final Logger LOG = Logger.getLogger(CacheStats.class);

  private AtomicLong putCount = new AtomicLong();
  private AtomicLong getCount = new AtomicLong();
  private AtomicLong invalidateCount = new AtomicLong();
  private AtomicLong addCount = new AtomicLong();
  private AtomicLong removeCount = new AtomicLong();
  private AtomicLong updateCount = new AtomicLong();
  private AtomicLong hitCount = new AtomicLong();
  /**
   * Holds keys seen through onAdd and not yet removed.
   */
  private Collection<K> keys = new HashSet<K>();

  /**
   * Return the number of entries put into the cache
   *
   * @return number of entries
   *         put in
   *         the cache
   */
  public long getPutCount() {
    return putCount.longValue();
  }

  /**
   * Return the number of entries attempted to be retrieved from the
   * cache
   *
   * @return number of entries
   *         attempted to be retrieved from the cache
   */
  public long getGetCount() {
    return getCount.longValue();
  }

  public long getInvalidateCount() {
    return invalidateCount.longValue();
  }

  public long getAddCount() {
    return addCount.longValue();
  }

  public long getRemoveCount() {
    return removeCount.longValue();
  }

  /**
   * Returns the ratio of puts which modified a value to number of puts
   * overall. Twice as many add operations as update operations will result
   * in an update ratio of nearly .33 (100 puts, 66 are adds, 34 are
   * updates).
   *
   * @return ratio of modifying
   *         puts to total puts
   */
  public float getUpdateRatio() {
    // This is float division, so it yields NaN until the first put and 0 while no put has replaced
    // a tracked key.
    return updateCount.floatValue() / putCount.longValue();
  }

  /**
   * Returns the ratio of gets which returned a cache entry to total number
   * of gets.
   *
   * @return ratio of gets which
   *         returned a value to total gets
   */
  public float getHitRatio() {
    // Yields NaN until the first get, because the count is still zero.
    return hitCount.floatValue() / getCount.longValue();
  }

  public Collection<K> getKeys() {
    // This is a read-only view, so it reflects later adds and removes.
    return Collections.unmodifiableCollection(keys);
  }

  public void onGet(K key, Map properties) throws CacheException {
    getCount.incrementAndGet();
    // A get counts as a hit only for a key that was added and not removed since.
    if (keys.contains(key)) {
      hitCount.incrementAndGet();
    }

    LOG.debug("[Cache] [" + getCacheName() + "] " + "onGet(\"" + key
        + "\") hit ratio = " + getHitRatio() * 100 + "%");
    logProperties(properties);
  }

  public String getCacheName() {
    return getStore().getName();
  }

  public int getNumberOfEntries() {
    return getStore().getNumberOfEntries();
  }

  public void onPut(K key, V value, Map properties) throws CacheException {
    putCount.incrementAndGet();
    // A put on a tracked key counts as an update. onPut never adds to the set; only onAdd does.
    if (keys.contains(key)) {
      updateCount.incrementAndGet();
    }

    LOG.debug("[Cache] [" + getCacheName() + "] " + "onPut(\"" + key
        + "\", \"" + value + "\") update ratio = " + getUpdateRatio() * 100
        + "%");
    logProperties(properties);
  }

  public void onInvalidate(K key) throws CacheException {
    invalidateCount.incrementAndGet();
    LOG.debug("[Cache] [" + getCacheName() + "] " + "onInvalidate(\"" + key
        + "\")");
  }

  public void onInvalidateAll() throws CacheException {
    // Counts one invalidation per tracked key and leaves the key set unchanged.
    for (K k : keys) {
      onInvalidate(k);
    }

    LOG.debug("[Cache] [" + getCacheName() + "] onInvalidateAll()");
  }

  public void onAdd(K key, V value, Map properties) {
    addCount.incrementAndGet();
    keys.add(key);

    LOG.debug("[Cache] [" + getCacheName() + "] onAdd(\"" + key + "\", \""
        + value + "\")");
    logProperties(properties);
  }

  public void onRemove(K key) {
    removeCount.incrementAndGet();
    keys.remove(key);
    LOG.debug("[Cache] [" + getCacheName() + "] " + "onRemove(\"" + key
        + "\")");
  }

  public void onRemoveAll() {
    // Each tracked key counts as one removal, so the count matches calling onRemove once per key.
    removeCount.addAndGet(keys.size());
    keys.clear();
    LOG.debug("[Cache] [" + getCacheName() + "] onRemoveAll()");
  }

  private void logProperties(Map properties) {
    // Callers may pass null when there are no properties.
    if (properties != null) {
      for (Iterator i = properties.entrySet().iterator(); i.hasNext(); ) {
        Map.Entry entry = (Map.Entry)i.next();
        LOG.debug("[Cache] [" + getCacheName() + "]     \"" + entry.getKey()
                      + "\" = \"" + entry.getValue() + "\"");
      }
    }
  }
}
