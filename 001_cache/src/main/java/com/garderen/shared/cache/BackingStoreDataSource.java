package com.garderen.shared.cache;

import java.util.Map;

/**
 * A simple wrapper for an IBackingStore that implements the ICacheDataSource interface.
 */
public class BackingStoreDataSource<K, V> extends CacheDataSource<K, V>
{

   /**
    * The backing store.
    */
   private final IBackingStore<K, V> store;

   /**
    * Construct a new BackingStoreDataSource.
    * 
    * @param store The backing store
    */
   public BackingStoreDataSource(IBackingStore<K, V> store)
   {
      super();
      this.store = store;
   }

   /**
    * {@inheritDoc}
    * 
    * @see com.garderen.shared.cache.ICacheDataSource#load(Object, java.util.Map)
    */
   public V load(K key, Map properties) throws CacheException
   {
      // The properties map is ignored; only the key reaches the backing store.
      return store.load(key);
   }

   /**
    * {@inheritDoc}
    * 
    * @see com.garderen.shared.cache.CacheDataSource#debug(Object)
    */
   @Override
   public Map<String, Object> debug(K key) throws CacheException
   {
      Map<String, Object> result = super.debug(key);
      // The store's entries are added after the base entries and overwrite any with the same name.
      result.putAll(store.debug(key));
      return result;
   }
}
