package com.garderen.shared.cache.standard;

import com.garderen.shared.cache.CacheException;

import java.util.Map;

/**
 * Support for cluster wide notifications
 * 
 */
public interface ICacheBroadcaster {
  /**
   * Adds a listener for the given event
   * 
   * @param eventId
   * @param listener
   * @throws CacheException
   */
  public void addListener(String eventId, ICacheBroadcastListener listener) throws CacheException;

  /**
   * Sends an event across the cluster.
   * 
   * @param eventId
   * @throws CacheException
   */
  public void sendEvent(String eventId, Map eventData) throws CacheException;
}
