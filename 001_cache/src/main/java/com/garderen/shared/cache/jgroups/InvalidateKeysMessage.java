/*
 * Serializable broadcast message listing keys to invalidate; MessageFactory builds it from an
 * INVALIDATE_ALL with a key collection and reverses it on receipt.
 */
package com.garderen.shared.cache.jgroups;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * Message class for the JGroupsBroadcaster
 */
@SuppressWarnings("unchecked")
public class InvalidateKeysMessage<K extends Serializable> implements Serializable {
  private static final Logger LOGGER = Logger.getLogger(InvalidateKeysMessage.class);

  private final ArrayList<K> keys;

  public InvalidateKeysMessage(Collection<? extends K> keys) {
    // The keys are copied into an ArrayList, so later changes to the caller's collection don't
    // alter the message.
    this.keys = new ArrayList<K>(keys);
  }

  public Collection<K> getKeys() {
    return this.keys;
  }

  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder();
    for (K k : this.keys) {
      if (buf.length() != 0) {
        buf.append(", ");
      }
      buf.append(k);
    }
    // Example: keys a and b give "invalidateKeys(a, b)", and an empty list gives
    // "invalidateKeys()".
    return "invalidateKeys(" + buf + ")";
  }

}
