/*
 * Carries no data; MessageFactory.toArgs turns its type alone into INVALIDATE_ALL with no key,
 * which clears the whole cache.
 */
package com.garderen.shared.cache.jgroups;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * Message class for the JGroupsBroadcaster
 */
public class InvalidateAllMessage implements Serializable {
  private static final Logger LOGGER = Logger.getLogger(InvalidateAllMessage.class);

  @Override
  public String toString() {
    return "invalidateAll";
  }
}
