package com.garderen.shared.cache;

/**
 * A cache strategy that holds a cache action to operate on the store.
 */
public abstract class ActionBasedCacheStrategy<K, V> extends CacheStrategy<K, V>
{

   /**
    * The action the strategy uses for actions on stored objects
    */
   private ICacheAction<K, V> cacheAction;

   /**
    * Default constructor creates an expiring cache action.
    */
   public ActionBasedCacheStrategy()
   {
      // With no action given, the strategy gets an ExpiringCacheAction.
      this(new ExpiringCacheAction());
   }

   /**
    * Constructor
    * 
    * @param action
    *           A cache action to operate on the store, or NoOpCacheAction if null. The cache strategy
    *           will call <i>action</i> for the relevant handlers whenever a cache entry is marked
    *           for invalidation, or removal from the cache
    */
   public ActionBasedCacheStrategy(ICacheAction<K, V> action)
   {
      // A null action is replaced by a NoOpCacheAction, so getCacheAction returns non-null unless
      // setCacheAction is given null.
      if (action != null)
      {
         this.cacheAction = action;
      }
      else
      {
         this.cacheAction = new NoOpCacheAction<K, V>();
      }
   }

   /**
    * Get the cache action that the stategy is using
    * @return the cache action
    */
   protected final ICacheAction<K, V> getCacheAction()
   {
      return cacheAction;
   }

   /**
    * Set this to the action that the strategy should use for actions on stored objects
    * 
    * @param cacheAction the new CacheAction
    */
   protected final void setCacheAction(ICacheAction<K, V> cacheAction)
   {
      this.cacheAction = cacheAction;
   }

   /**
    * @see com.garderen.shared.cache.IStoreStrategy#setStore(com.garderen.shared.cache.IStore)
    */
   @Override
   public void setStore(IStore<K, V> store)
   {
      // CacheAction.setStore throws once a store is set. Setting the store twice, or sharing one
      // such action between two strategies, therefore fails here.
      super.setStore(store);
      // Cache action needs to know the store it's working with too.
      cacheAction.setStore(store);
   }

}
