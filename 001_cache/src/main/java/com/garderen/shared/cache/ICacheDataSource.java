package com.garderen.shared.cache;

import java.util.Collection;
import java.util.Map;

/**
 * Underlying datasource for cache. May be transient.
 * 
 * This layer must be thread-safe.
 * 
 * @param <K>
 *            the type of key in a store
 * @param <V>
 *            the type of value in a store
 */
public interface ICacheDataSource<K, V> {

	/**
	 * Retrieves specific item from the data source.
	 * 
	 * @see #loadAll(Collection, Map)
	 * 
	 * @param key
	 *            a key that uniquely identifies the stored item
	 * @param properties
	 *            properties relevant to the datasource request (may be empty or null)
	 * @return stored item
	 * @throws CacheException
	 *             if unable to complete request
	 */
	public V load(K key, Map properties) throws CacheException;

	/**
	 * Retrieves multiple items from the data source. This method should do its best to retrieve as
	 * many objects as possible. The responsibility of whether items are stored in the cache belongs
	 * to other layers.
	 * 
	 * Since datasources reside at the bottom of the cache, they are responsible for retrieving as
	 * many objects from the source as possible rather than performing operations in series.
	 * 
	 * @see #load(Object, java.util.Map)
	 * 
	 * @param keys
	 *            collection of unique keys for items to retrieve
	 * @param properties
	 *            properties relevant to the datasource request (may be empty or null)
	 * @return retrieved objects
	 * @throws CacheException
	 *             if unable to complete request
	 */
	public Map<K, V> loadAll(Collection<? extends K> keys, Map properties) throws CacheException;

	/**
	 * Debuggable cache source.
	 * 
	 * @param key
	 *            key of object about which to get debug information
	 * @return map of all known information about entry
	 * @throws CacheException
	 *             if unable to complete request
	 */
	public Map<String, Object> debug(K key) throws CacheException;

}
