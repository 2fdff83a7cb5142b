package com.garderen.shared.cache;

import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A strategy for when the source data backs the main store.
 */
public class BackingStoreStrategy<K, V> extends ActionBasedCacheStrategy<K, V>
{
   /**
    * Log4j instance.
    */
   private static final Logger LOG = Logger.getLogger(BackingStoreStrategy.class);

   /**
    * The backing store that we are using.
    */
   private final IBackingStore<K, V> backingStore;

   /**
    * Create a BackingStoreStrategy.
    * 
    * @param backingStore The IBackingStore to use
    */
   public BackingStoreStrategy(IBackingStore<K, V> backingStore)
   {
      // super() installs the default ExpiringCacheAction.
      super();
      this.backingStore = backingStore;
   }

   /**
    * Returns the backingStore instance being used by this strategy.
    * 
    * @return The backing store used by the strategy.
    */
   public IBackingStore<K, V> getBackingStore()
   {
      return backingStore;
   }

   /**
    * {@inheritDoc}
    */
   public void onPut(K key, V value, Map properties) throws CacheException
   {
      // Every put writes through to the backing store.
      getBackingStore().store(key, value);
   }

   /**
    * {@inheritDoc}
    */
   public void onGet(K key, Map properties) throws CacheException
   {
      // do nothing.
   }

   /**
    * {@inheritDoc}
    */
   public void onInvalidate(K key) throws CacheException
   {
      // Invalidation deletes from the backing store itself, not only from the cache.
      getBackingStore().delete(key);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void onInvalidateAll(Collection<? extends K> keys) throws CacheException
   {
      getBackingStore().deleteAll(keys);
   }

   /**
    * {@inheritDoc}
    */
   public void onInvalidateAll() throws CacheException
   {
      // This clears everything in the backing store.
      getBackingStore().deleteAll();
   }

   /**
    * {@inheritDoc}
    */
   public void onAdd(K key, V value, Map properties)
   {
      // do nothing
   }

   /**
    * {@inheritDoc}
    */
   public void onRemove(K key)
   {
      // do nothing
   }

   /**
    * {@inheritDoc}
    */
   public void onRemoveAll()
   {
      // do nothing
   }

}
