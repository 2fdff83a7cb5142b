package com.garderen.shared.cache;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of ICacheDataSource provides default implementation for loadAll and debug
 */
public abstract class CacheDataSource<K, V> implements ICacheDataSource<K, V>
{
   /**
    * {@inheritDoc}
    * The default implementation simply calls the corresponding load method for each entry in turn.
    * 
    * @see com.garderen.shared.cache.ICacheDataSource#loadAll(java.util.Collection, java.util.Map)
    */
   public Map<K, V> loadAll(Collection<? extends K> keys, Map properties) throws CacheException
   {
		Map<K, V> result = new HashMap<K, V>();
		for (K k : keys) {
			// Each key is loaded once, in the iteration order of keys. Duplicate keys collapse
			// into one map entry. A failing load aborts the whole call, so no partial map is
			// returned.
			result.put(k, load(k, properties));
		}
		return result;
   }


   /**
    * Gives subclasses and/or external strategies an opportunity to add debug information to the result map.
    * 
    * @param key the key for which debug information is requested.
    * @return A map of <String, Object> key/value pairs that might be helpful for debugging.
    * Subclasses should call <code>super.debug(key)</code> and add additional information to the
    * returned Map.
    */
   public Map<String, Object> debug(K key) throws CacheException
   {
      // A new mutable map is returned each time so subclasses can add their own entries to it.
      Map<String, Object> result = new HashMap<String, Object>();
      return result;
   }
}
