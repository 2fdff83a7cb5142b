package com.garderen.shared.cache.jgroups;

import com.garderen.shared.cache.standard.BroadcastHandler;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jgroups.Message;

/**
 * Factory class for messages  used by the JGroupsBroadcaster
 */
public class MessageFactory {
  private static final Logger LOGGER = Logger.getLogger(MessageFactory.class);

  /**
   * Creates a Serializable message to send through JGroups from the event arguments
   *
   * @param args the event arguments
   * @return A message as a Serializable object, or null if the operation is unknown
   */
  @SuppressWarnings("unchecked")
  public static <K extends Serializable> Serializable fromArgs(Map args) {
    // Operations are compared by reference, so args must carry the BroadcastHandler constants
    // themselves, not merely equal strings.
    Object operation = args.get(BroadcastHandler.OPERATION);
    if (operation == BroadcastHandler.INVALIDATE) {
      K k = (K) args.get(BroadcastHandler.KEY);
      return new InvalidateKeyMessage<K>(k);
    } else if (operation == BroadcastHandler.INVALIDATE_ALL) {
      // INVALIDATE_ALL with a key collection means only those keys. Without one, it means every
      // key.
      Collection<K> keys = (Collection<K>) args.get(BroadcastHandler.KEY);
      if (keys == null) {
        return new InvalidateAllMessage();
      } else {
        return new InvalidateKeysMessage<K>(keys);
      }
    } else {
      return null;
    }
  }

  /**
   * Creates a message in the form of a HashMap based on the message sent from JGroups.
   * @param message the received message
   * @return a Map object
   */
  @SuppressWarnings("unchecked")
  public static <K extends Serializable> Map toArgs(Serializable message) {
    LOGGER.debug("toArgs(" + message + ")");
    Map result = new HashMap();
    // A JGroups Message is unwrapped, and its payload is converted by a recursive call.
    if (message instanceof Message) {
      return toArgs((Serializable) ((Message) message).getObject());
    } else if (message instanceof InvalidateAllMessage) {
      result.put(BroadcastHandler.OPERATION, BroadcastHandler.INVALIDATE_ALL);
    } else if (message instanceof InvalidateKeyMessage) {
      result.put(BroadcastHandler.OPERATION, BroadcastHandler.INVALIDATE);
      result.put(BroadcastHandler.KEY, ((InvalidateKeyMessage<K>) message).getKey());
    } else if (message instanceof InvalidateKeysMessage) {
      // A key list maps back to INVALIDATE_ALL with KEY set, the same shape fromArgs accepts.
      result.put(BroadcastHandler.OPERATION, BroadcastHandler.INVALIDATE_ALL);
      result.put(BroadcastHandler.KEY, ((InvalidateKeysMessage<K>) message).getKeys());
    }
    // An unrecognised payload gives an empty map, with no OPERATION.
    return result;
  }
}
