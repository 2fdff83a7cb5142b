package com.garderen.shared.cache.standard;

import com.garderen.shared.cache.CacheException;

import java.util.Map;

/**
 * Broadcast listener implementation interface
 */
public interface CacheBroadcastListenerSpi extends ICacheBroadcastListener {

  /**
   * Returns true iff the key is handled by the listener.
   * @param key the key to check
   * @return boolean
   */
  public boolean isHandlingKey(Object key);

  /**
   * Indicates whether or not the listener is handling all keys.
   * @return boolean
   */
  public boolean isHandlingAll();

  /**
   * Send an event with a Map args to the broadcaster.
   * @param args the event arguments
   * @throws CacheException if the event cannot be sent
   */
  public void sendEvent(Map args) throws CacheException;
}
