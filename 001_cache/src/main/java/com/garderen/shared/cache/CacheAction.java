package com.garderen.shared.cache;

import java.util.Collection;
import java.util.Map;

/**
 * The base class for a cache action.
 */
public abstract class CacheAction<K, V> implements ICacheAction<K, V>
{

   /**
    * The store that this action is watching.
    */
   private IStore<K, V> store;

   /* (non-Javadoc)
    * @see com.garderen.shared.cache.ICacheAction#setStore(IStore)
    */
   public void setStore(IStore<K, V> store )
   {
      // A store can be set only once. A second call throws IllegalStateException even when given
      // the same store, while a call with null leaves the store unset for a later call. Subclasses
      // must supply onAction and onActions; every other hook defaults to doing nothing.
      if( this.store == null )
      {
         this.store = store;
      }
      else
      {
         throw new IllegalStateException( "Store was already set" );
      }
   }
   
   /**
    * Returns the cache store that is being operated on.
    *
    * @return the cache store for the watched cache.
    */
   public final IStore<K, V> getStore()
   {
      return store;
   }

   /* (non-Javadoc)
    * @see com.garderen.shared.cache.ICacheAction#onAction(Object)
    */
   public abstract void onAction(K key);

   /* (non-Javadoc)
    * @see com.garderen.shared.cache.ICacheAction#onActions(java.util.Collection)
    */
   public abstract void onActions(Collection<? extends K> keys);

   /* (non-Javadoc)
    * @see com.garderen.shared.cache.ICacheAction#onGet(Object, java.util.Map)
    */
   public void onGet( K key, Map properties ) throws CacheException
   {
      // no-op
   }

   /* (non-Javadoc)
    * @see com.garderen.shared.cache.ICacheAction#onGetAll(java.util.Collection, java.util.Map)
    */
   public void onGetAll(Collection<? extends K> keys, Map properties)
      throws CacheException
   {
      // no-op
   }

   /* (non-Javadoc)
    * @see com.garderen.shared.cache.ICacheAction#onAdd(Object, Object, java.util.Map)
    */
   public void onAdd(K key, V value, Map properties)
   {
      // no-op
   }

   /* (non-Javadoc)
    * @see com.garderen.shared.cache.ICacheAction#onAddAll(java.util.Map, java.util.Map)
    */
   public void onAddAll(Map<? extends K, ? extends V> keyValuePairs, Map properties)
   {
      // no-op
   }

   /* (non-Javadoc)
    * @see com.garderen.shared.cache.ICacheAction#onRemove(Object)
    */
   public void onRemove(K key)
   {
      // no-op
   }

   /* (non-Javadoc)
    * @see com.garderen.shared.cache.ICacheAction#onRemoveAll(java.util.Collection)
    */
   public void onRemoveAll(Collection<? extends K> keys)
   {
      // no-op
   }

   /* (non-Javadoc)
    * @see com.garderen.shared.cache.ICacheAction#onRemoveAll()
    */
   public void onRemoveAll()
   {
      // no-op
   }
   
}
