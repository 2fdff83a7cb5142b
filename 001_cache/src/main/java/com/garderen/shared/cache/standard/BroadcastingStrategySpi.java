package com.garderen.shared.cache.standard;

import com.garderen.shared.cache.IBroadcastingStrategy;
import com.garderen.shared.cache.ICacheStrategy;

/**
 * Broadcast strategy interface
 */
public interface BroadcastingStrategySpi<K, V> extends ICacheStrategy<K, V>, IBroadcastingStrategy<K, V> {

  /**
   * Sets the broadcast listener implementation to use
   * @param broadcastListenerImpl The implementation to use.
   */
  public void setBroadcastHandler(CacheBroadcastListenerSpi broadcastListenerImpl);
}
