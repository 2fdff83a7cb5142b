package com.garderen.shared.cache.jgroups;

import com.garderen.shared.cache.CacheException;
import com.garderen.shared.cache.standard.ICacheBroadcastListener;
import com.garderen.shared.cache.standard.ICacheBroadcaster;

import java.io.Serializable;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.jgroups.Channel;
import org.jgroups.ChannelException;
import org.jgroups.ExtendedReceiverAdapter;
import org.jgroups.JChannel;
import org.jgroups.Message;

/**
 * Implementation of {@link ICacheBroadcaster} that uses JGroups for message delivery
 *
 * @param <K> the type of Key used by the cache
 */
public class JGroupsBroadcaster<K extends Serializable> implements ICacheBroadcaster {
  private static final Logger LOGGER = Logger.getLogger(JGroupsBroadcaster.class);

  /**
   * Holds one connected channel per cache name. It is concurrent so that sendEvent and the
   * addListener check can read it without a lock.
   */
  private Map<String, Channel> channels = new ConcurrentHashMap<String, Channel>(64, 0.75f, 8);
  /**
   * A plain map, accessed only through the synchronized getListeners.
   */
  private Map<String, List<ICacheBroadcastListener>> listeners =
      new HashMap<String, List<ICacheBroadcastListener>>();
  private URL channelPropsUrl;

  public JGroupsBroadcaster(URL channelPropsUrl) {
    this.channelPropsUrl = channelPropsUrl;
  }

  public JGroupsBroadcaster() {
    // Nothing to do
  }

  public URL getChannelPropsUrl() {
    return channelPropsUrl;
  }

  public void setChannelPropsUrl(URL channelPropsUrl) {
    this.channelPropsUrl = channelPropsUrl;
  }

  /**
   * Initialize a channel with channelName if it has not been initialized already.
   *
   * @param channelName   Name of the channel
   * @throws ChannelException    If cannot get the channel
   */
  private void initChannel(String channelName) throws ChannelException {
    // Locks on the interned name, so threads creating the same channel wait for each other while
    // different names do not. The map is checked again inside the lock.
    synchronized (channelName.intern()) {
      Channel ch = this.channels.get(channelName);
      if (ch == null) {
        ch = new JChannel(this.getChannelPropsUrl());
        // a member does not receive its own events: they would invalidate what it has just put
        ch.setOpt(Channel.LOCAL, Boolean.FALSE);
        ch.setReceiver(new Receiver(channelName));
        LOGGER.debug("Connecting to channel " + channelName);
        try {
          // If connecting fails, the channel is closed and not stored, so a later addListener
          // tries again.
          ch.connect(channelName);
        } catch (ChannelException e) {
          ch.close();
          throw e;
        }
        // A channel is stored only after it has connected, so sendEvent never picks up an
        // unconnected one.
        this.channels.put(channelName, ch);
      }
    }
  }

  /**
   * Search and return the corresponding list of ICacheBroadcastListener associated with channel
   *
   * @param name   Name of the channel
   * @return       The list of ICacheBroadcastListener corresponding to the channel
   */
  private synchronized List<ICacheBroadcastListener> getListeners(String name) {
    List<ICacheBroadcastListener> listenerList = this.listeners.get(name);
    if (listenerList == null) {
      // A copy-on-write list lets receive iterate over it without the lock while listeners are
      // being added.
      listenerList = new CopyOnWriteArrayList<ICacheBroadcastListener>();
      this.listeners.put(name, listenerList);
    }
    return listenerList;
  }

  /**
   * Add a listener for a channel, initializing the channel if needed
   *
   * @param name        Name of the channel to listen to
   * @param listener    Object listening to the channel
   * @throws CacheException IF the channel could not be initialized
   */
  public void addListener(String name, ICacheBroadcastListener listener) throws CacheException {
    // Fast path. initChannel checks again under its lock.
    if (!this.channels.containsKey(name)) {
      try {
        this.initChannel(name);
      } catch (ChannelException e) {
        throw new CacheException(e);
      }
    }
    // Duplicates are kept, so a listener added twice receives each message twice.
    this.getListeners(name).add(listener);
  }

  /**
   * Sends an event to all listeners of that channel
   *
   * @param name   Name of the channel which will receive the event
   * @param args   Event to send to the channel
   * @throws CacheException An error occurred while sending the message
   */
  public void sendEvent(String name, Map args) throws CacheException {
    // When no listener was ever added for this name, or the operation is unknown, nothing is sent
    // and no error is raised.
    Channel ch = this.channels.get(name);
    Serializable message = MessageFactory.fromArgs(args);
    if ((ch != null) && (message != null)) {
      try {
        // A null destination sends the message to every member of the group.
        ch.send(null, null, message);
      } catch (ChannelException e) {
        throw new CacheException(e);
      }
    }
  }

  /**
   * Internal class receiving messages coming from a specific channel
   */
  protected class Receiver extends ExtendedReceiverAdapter {
    private final String channelName;

    public Receiver(String channelName) {
      super();
      this.channelName = channelName;
    }

    /**
     * The message received is forwarded to the listeners through the broadcastReceived method
     * @param message to be forwarded
     *
     * @see ICacheBroadcastListener#broadcastReceived(java.util.Map)
     */
    public void receive(Message message) {
      LOGGER.debug("receive(" + message + ")");
      Map args = MessageFactory.toArgs(message);
      for (ICacheBroadcastListener listener : JGroupsBroadcaster.this.getListeners(this.channelName)) {
        listener.broadcastReceived(args);
      }
    }
  }
}
