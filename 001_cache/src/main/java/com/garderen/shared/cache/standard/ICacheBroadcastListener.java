package com.garderen.shared.cache.standard;

import java.util.Map;

/**
 * Provides a cluster broadcast receipt event
 * 
 */
public interface ICacheBroadcastListener {

  /**
   * Notification that an event has been received. The map contains information about the event and in some
   * implementations the actual data of the event.
   * 
   * <p>
   * It is the responsibility of an implementation to extract the contents of the map and build some data structure in
   * this object that provides more semantically meaningful access to the members of the map. This approach is used to
   * allow for de-serialization of the map.
   * 
   * @param eventData
   */
  public void broadcastReceived(Map eventData);
}
