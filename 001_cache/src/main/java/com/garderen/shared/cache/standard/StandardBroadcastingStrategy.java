/*
 * Turns the cache's put and invalidate callbacks into maps of an operation and an optional key,
 * which the broadcast handler sends out. Each callback first asks the handler whether it is
 * applying that key, or a full clear, itself; if so it sends nothing, so a received invalidation
 * is not echoed back. The handler must be set before any callback runs.
 */
package com.garderen.shared.cache.standard;

import com.garderen.shared.cache.CacheException;
import com.garderen.shared.cache.CacheStrategyAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Broadcasting strategy created by {@link StandardCacheFactory#createBroadcastingStrategy()}: the invalidations of its
 * cache are sent through the broadcast handler to the like-named caches of the cluster. Invalidations that the handler is
 * itself applying on receipt of a broadcast are not sent again.
 */
public class StandardBroadcastingStrategy<K, V> extends CacheStrategyAdapter<K, V> implements BroadcastingStrategySpi<K, V> {

  private CacheBroadcastListenerSpi broadcastHandler;

  /**
   * True by default, so a put counts as an invalidation and other caches drop their stale copy of
   * the key.
   */
  private boolean invalidateOnPut = true;

  public void setBroadcastHandler(CacheBroadcastListenerSpi broadcastListenerImpl) {
    this.broadcastHandler = broadcastListenerImpl;
  }

  public boolean getInvalidateOnPut() {
    return invalidateOnPut;
  }

  public void setInvalidateOnPut(boolean invalidateOnPut) {
    this.invalidateOnPut = invalidateOnPut;
  }

  @Override
  public void onPut(K key, V value, Map properties) throws CacheException {
    if (invalidateOnPut) {
      onInvalidate(key);
    }
  }

  @Override
  public void onInvalidate(K key) throws CacheException {
    if (!broadcastHandler.isHandlingKey(key)) {
      send(BroadcastHandler.INVALIDATE, key);
    }
  }

  @Override
  public void onInvalidateAll(Collection<? extends K> keys) throws CacheException {
    // Only keys that are not being applied from a received broadcast are sent; if every key is,
    // nothing goes out.
    List<K> ownKeys = new ArrayList<K>();
    for (K key : keys) {
      if (!broadcastHandler.isHandlingKey(key)) {
        ownKeys.add(key);
      }
    }
    if (!ownKeys.isEmpty()) {
      send(BroadcastHandler.INVALIDATE_ALL, ownKeys);
    }
  }

  @Override
  public void onInvalidateAll() throws CacheException {
    if (!broadcastHandler.isHandlingAll()) {
      send(BroadcastHandler.INVALIDATE_ALL, null);
    }
  }

  private void send(String operation, Object key) throws CacheException {
    Map<String, Object> args = new HashMap<String, Object>();
    args.put(BroadcastHandler.OPERATION, operation);
    // A null key, as from onInvalidateAll(), leaves KEY out, so the event carries only
    // INVALIDATE_ALL.
    if (key != null) {
      args.put(BroadcastHandler.KEY, key);
    }
    broadcastHandler.sendEvent(args);
  }
}
