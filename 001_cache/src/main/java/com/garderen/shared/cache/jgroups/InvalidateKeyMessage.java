/*
 * Wraps one cache key to invalidate in an immutable Serializable message, so the key type must be
 * Serializable too.
 */
package com.garderen.shared.cache.jgroups;

import java.io.Serializable;

/**
 * Message class for the JGroupsBroadcaster
 */
public class InvalidateKeyMessage<K extends Serializable> implements Serializable {

  private final K key;

  public InvalidateKeyMessage(K key) {
    this.key = key;
  }

  public K getKey() {
    return this.key;
  }

  @Override
  public String toString() {
    return "invalidateKey(" + this.key + ")";
  }
}
