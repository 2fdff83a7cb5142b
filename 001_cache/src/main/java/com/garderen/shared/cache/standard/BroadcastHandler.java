/*
 * Connects one cache to a broadcaster. It registers itself under the cache's name, passes outgoing
 * event maps to the broadcaster, and applies incoming INVALIDATE or INVALIDATE_ALL messages to the
 * cache. While it applies a received invalidation, it records the keys, or a flag for all, so
 * isHandlingKey and isHandlingAll report that the invalidation in progress came from a broadcast.
 */
package com.garderen.shared.cache.standard;

import com.garderen.shared.cache.CacheException;
import com.garderen.shared.cache.ICache;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Cache broadcast listener implementation for a single cache and broadcaster
 */
public class BroadcastHandler<K, V> implements CacheBroadcastListenerSpi {
  private static final Logger LOG = Logger.getLogger(BroadcastHandler.class);

  /**
   * The class name prefixes OPERATION and KEY so they stand apart from other entries in the args
   * map.
   */
  public static final String OPERATION = BroadcastHandler.class.getName() + '.' + "OPERATION";
  public static final String INVALIDATE = "invalidate";
  public static final String INVALIDATE_ALL = "invalidateAll";
  public static final String KEY = BroadcastHandler.class.getName() + '.' + "KEY";

  private ICache<K, V> cache;
  /**
   * Keys whose broadcast invalidation is running; the synchronized wrapper lets isHandlingKey read
   * the set while another thread changes it.
   */
  private Collection<K> handlingKeys = Collections.synchronizedCollection(new HashSet<K>());
  private boolean handlingAll = false;
  private ICacheBroadcaster broadcaster;

  /**
   * @param cache The cache to broadcast.
   * @param broadcaster The broadcaster to use.
   * @throws com.garderen.shared.cache.CacheException if the listener cannot be registered with the broadcaster
   */
  public BroadcastHandler(ICache<K, V> cache, ICacheBroadcaster broadcaster) throws CacheException {
    // The cache must be set before the broadcaster, because setBroadcaster registers the listener
    // only when the cache is non-null.
    this();
    this.setCache(cache);
    this.setBroadcaster(broadcaster);
  }

  protected BroadcastHandler() {
    // Intentional no-op
  }

  public void broadcastReceived(Map args) {
    Object operation = args.get(OPERATION);
    Object key = args.get(KEY);

    LOG.debug("[Cache] [" + this.getCache().getName() + "] received broadcast message: OPERATION = \"" + operation + "\", KEY = \"" + key + "\"");

    // Any operation other than INVALIDATE_ALL, including a missing one, is treated as a single-key
    // invalidate of KEY, and that key may be null.
    if (INVALIDATE_ALL.equals(operation)) {
      if (key != null) {
        // A key collection invalidates just those keys; with no key the whole cache is
        // invalidated.
        this.invalidateAll((Collection) key);
      } else {
        this.invalidateAll();
      }
    } else {
      this.invalidate((K) key);
    }
  }

  private void invalidate(K key) {
    try {
      // The key is marked before the cache call and unmarked in finally, so it is flagged exactly
      // while the invalidate runs, even if that call throws.
      this.handlingKeys.add(key);
      this.getCache().invalidate(key);
    } catch (CacheException ex) {
      // Exceptions are ignored
    } finally {
      this.handlingKeys.remove(key);
    }
  }

  private void invalidateAll(Collection<? extends K> keys) {
    try {
      this.handlingKeys.addAll(keys);
      this.getCache().invalidateAll(keys);
    } catch (CacheException ex) {
      // Exceptions are ignored
    } finally {
      this.handlingKeys.removeAll(keys);
    }
  }

  private void invalidateAll() {
    try {
      // The flag is a plain field set on the receiving thread; finally clears it even if the cache
      // call throws.
      this.handlingAll = true;
      this.getCache().invalidateAll();
    } catch (CacheException ex) {
      // Exceptions are ignored
    } finally {
      this.handlingAll = false;
    }
  }

  public boolean isHandlingKey(Object key) {
    return this.handlingKeys.contains(key);
  }

  public boolean isHandlingAll() {
    return this.handlingAll;
  }

  public void sendEvent(Map args) throws CacheException {
    this.getBroadcaster().sendEvent(this.getCache().getName(), args);
  }

  protected ICache<K, V> getCache() {
    return this.cache;
  }

  protected void setCache(ICache<K, V> cache) {
    this.cache = cache;
  }

  protected ICacheBroadcaster getBroadcaster() {
    return this.broadcaster;
  }

  protected void setBroadcaster(ICacheBroadcaster broadcaster) throws CacheException {
    this.broadcaster = broadcaster;
    // Registration uses the cache name as the channel name, the same name sendEvent sends on, so
    // handlers of caches with the same name exchange messages.
    if ((broadcaster != null) && (this.cache != null)) {
      broadcaster.addListener(this.cache.getName(), this);
    }
  }
}
