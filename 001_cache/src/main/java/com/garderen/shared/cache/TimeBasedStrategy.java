package com.garderen.shared.cache;

import com.garderen.shared.cache.standard.NullMaskingConcurrentHashMap;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

/**
 * Tracks one expiration time per key and, on each period, hands the keys whose time has passed to
 * the cache action. Expiration times are measured from the start of the last period, not from the
 * current clock.
 */
public abstract class TimeBasedStrategy<K, V> extends ActionBasedCacheStrategy<K, V> implements IPeriodical {
  private final Object neverExpireProperty = new Object();
  private final Object overrideTimeoutProperty = new Object();

  private long defaultTimeout;
  /**
   * Volatile because onPeriod writes it while the add and update paths read it from other threads.
   * It starts at construction time so that timeouts computed before the first period have a base.
   */
  private volatile long lastPeriod = System.currentTimeMillis();
  private NullMaskingConcurrentHashMap<K, ExpirationTime> usageMap =
      new NullMaskingConcurrentHashMap<K, ExpirationTime>(65536 / 2, 0.75f * 13, 512);

  public TimeBasedStrategy(long defaultTimeout) throws IllegalArgumentException {
    this(new ExpiringCacheAction<K, V>(), defaultTimeout);
  }
  
  public TimeBasedStrategy(ICacheAction<K, V> action, long defaultTimeout) throws IllegalArgumentException {
    super(action);
    // A zero or negative timeout is rejected.
    if (defaultTimeout > 0) {
      this.defaultTimeout = defaultTimeout;
    } else {
      throw new IllegalArgumentException();
    }
  }

  /**
   * Put an object in the Properties argument to inject into this class that will force the object to never expire
   * Note that even after removing the property, the object in the cache will never expire
   *
   * @return The object to use as the property to force never expire
   */
  public final Object getNeverExpireProperty() {
    return neverExpireProperty;
  }

  /**
   * Put an object in the Properties argument to inject into this class to override the timeout for a specified object
   * Note that even after removing the property, if a previous timeout was overridden, that timeout is used
   *
   * @return The object to use as the property to override the timeout
   */
  public final Object getOverrideTimeoutProperty() {
    return overrideTimeoutProperty;
  }

  protected NullMaskingConcurrentHashMap<K, ExpirationTime> getUsageMap() {
    return this.usageMap;
  }

  protected long getLastPeriod() {
    return this.lastPeriod;
  }

  public long getDefaultTimeout() {
    return defaultTimeout;
  }

  public void onPut(K key, V value, Map properties) throws CacheException {
  }

  @Override
  public void onPutAll(Map<? extends K, ? extends V> keyValuePairs, Map properties) throws CacheException {
  }

  public void onInvalidate(K key) throws CacheException {
  }

  @Override
  public void onInvalidateAll(Collection<? extends K> keys) throws CacheException {
  }

  public void onInvalidateAll() throws CacheException {
  }

  /**
   * Unlike updateExpirationTime, this always sets the computed time, so it can also shorten an
   * existing expiration.
   */
  public void onAdd(K key, V value, Map properties) {
    ExpirationTime expirationTime;

    // Determines the timeout based on the properties
    long timeout = this.computeTimeout(properties);

    // ConcurrentHashMap guarantees that we see data that was at least as new as the last
    // completed write in unsynchronized block.
    expirationTime = this.getUsageMap().get(key);
    if (expirationTime == null) {
      // Put in the new expirationTime so we can do putIfAbsent with the new and old.
      expirationTime = new ExpirationTime();
      // If another thread added the key first, its instance is used, so each key keeps a single
      // ExpirationTime.
      ExpirationTime temp = this.getUsageMap().putIfAbsent(key, expirationTime);
      if (temp != null) {
        expirationTime = temp;
      }
    }
    // actual change in expiration time performed here.
    // We do not synchronize here; another thread may read/write the same instance concurrently.
    expirationTime.setExpirationTime(timeout);
    this.getCacheAction().onAdd(key, value, properties);
  }
  
  /**
   * Returns false and changes nothing when the key is not tracked. The expiration time is only
   * ever moved later. For example, with lastPeriod 10000 and a default timeout of 5000, an entry
   * at 12000 moves to 15000, and one at 20000 stays.
   */
  protected final boolean updateExpirationTime(K key, Map properties) {
    boolean valid = false;

    long timeout = this.computeTimeout(properties);

    // ConcurrentHashMap guarantees that we see data that was at least as new as the last
    // complete write in an unsynchronized block.
    ExpirationTime expirationTime = this.getUsageMap().get(key);
    if (expirationTime != null) {
      valid = true;
      if (expirationTime.longValue() < timeout) {
        // Only ever extends the expiration time; no synchronization.
        expirationTime.setExpirationTime(timeout);
      }
    }
    
    return valid;
  }

  public void onRemove(K key) {
    // The action is told only when the key was tracked, so repeated removes reach it once.
    if (this.getUsageMap().remove(key) != null) {
      this.getCacheAction().onRemove(key);
    }
  }

  @Override
  public void onRemoveAll(Collection<? extends K> keys) {
    for (K k : keys)
      this.onRemove(k);
  }

  public void onRemoveAll() {
    this.getUsageMap().clear();
    this.getCacheAction().onRemoveAll();
  }

  /**
   * A key expires only when its time is strictly before now, so a time equal to now survives until
   * the next period. The action is called even when the set is empty. Expired keys are not removed
   * from the usage map here.
   */
  public void onPeriod(long now) {
    long expirationTime;
    Collection<K> expiredKeys = new HashSet<K>();

    // The map is iterated without locking, so threads on the get/add/etc. paths
    // are not blocked; concurrent updates to the expiration times may be missed.
    for (Map.Entry<K, ExpirationTime> entry : this.getUsageMap().entrySet()) {
      expirationTime = entry.getValue().longValue();
      if (expirationTime < now) {
        expiredKeys.add(entry.getKey());
      }
    }
    this.getCacheAction().onActions(expiredKeys);
    // Set after the scan, so timeouts computed during the scan still use the previous period as
    // their base.
    this.lastPeriod = now;
  }

  @SuppressWarnings("unchecked")
  private long computeTimeout(Map properties) {
    long timeout;

    if (properties != null) {
      // Always choose forever first
      if (properties.get(this.getNeverExpireProperty()) != null) {
        return Long.MAX_VALUE;
      }
      Object override = properties.get(this.getOverrideTimeoutProperty());
      if (override != null) {
        if (override instanceof Number) {
          timeout = this.lastPeriod + ((Number) override).longValue();
          return timeout;
        } else {
          // Any override that is not a Number fails the add or update.
          throw new IllegalArgumentException("The OverrideTimeoutProperty must be a java.lang.Number");
        }
      }
    }
    
    timeout = this.lastPeriod + this.getDefaultTimeout();
    return timeout;
  }

  protected final boolean containsKey(K key) {
    return this.getUsageMap().containsKey(key);
  }
}
