package com.garderen.shared.cache;

import java.util.Collection;
import java.util.Map;

/**
 * Aspect-based multi-level cache.
 * 
 * This cache uses mechanisms for caching known as aspects instead of layers. As such, these
 * mechanisms do not need to be configured in a specific order. Instead, each aspect provides
 * information to each other aspect as well as the rest of the cache. The cache can determine,
 * based on the collective votes of each aspect, whether a certain request-flow should be completed.
 * 
 * Additional purging strategies may be implemented and tied into existing ones by "signing" to
 * purge messages from other strategies. This could be used, for instance, to tie in a strategy that
 * purges from the cache every two days at 02:00 or one that purges on certain system conditions
 * (low disk space, low memory, etc).
 * 
 * Strategies can function in different ways. A "vote" strategy, for instance, would vote on
 * flow-through for each request. A "periodically purge" strategy (such as revalidation) would put
 * itself on a timer and when ticked upon execute logic designed to remove entries from the cache.
 * 
 * @param <K>
 *            the type of key in a store
 * @param <V>
 *            the type of value in a store
 */
public interface ICache<K, V> {

	/**
	 * Gets unique name of this cache.
	 * 
	 * @return name of this cache
	 */
	public String getName();

	/**
	 * Retrieves item specified by key from the cache.
	 * 
	 * Uses default properties.
	 * 
	 * @see #get(Object, Map)
	 * @see #getAll(Collection)
	 * 
	 * @param key
	 *            key that identifies item to retrieve
	 * @return item specified by key
	 * @throws CacheException
	 *             if unable to complete request
	 */
	public V get(K key) throws CacheException;

	/**
	 * Retrieves item specified by key from the cache.
	 * 
	 * Properties are passed to the datasource using a get().
	 * 
	 * @see #getAll(Collection, Map)
	 * 
	 * @param key
	 *            key that identifies item to retrieve
	 * @param properties
	 *            properties to pass to the datasource
	 * @return item specified by key
	 * @throws CacheException
	 *             if unable to complete request
	 */
	public V get(K key, Map properties) throws CacheException;

	/**
	 * Retrieves items specified by keys that identify them.
	 * 
	 * This method retrieves as many items as possible. How many, how long they stay the cache, etc
	 * is determined by the constituent strategies objects.
	 * 
	 * Uses default properties.
	 * 
	 * @see #get(Object, Map)
	 * @see #getAll(Collection, Map)
	 * 
	 * @param keys
	 *            keys that specify which items to retrieve
	 * @return map of items specified by given keys
	 * @throws CacheException
	 *             if unable to complete request
	 */
	public Map<K, V> getAll(Collection<? extends K> keys) throws CacheException;

	/**
	 * Retrieves items specified by keys that identify them.
	 * 
	 * This method retrieves as many items as possible. How many, how long they stay in the cache,
	 * etc is determined by the constituent strategies objects.
	 * 
	 * Properties are passed to the datasource using getAll().
	 * 
	 * @see #get(Object, Map)
	 * 
	 * @param keys
	 *            keys that specify which items to retrieve
	 * @param properties
	 *            properties to pass to the datasource
	 * @return map of items specified by given keys
	 * @throws CacheException
	 *             if unable to complete request
	 */
	public Map<K, V> getAll(Collection<? extends K> keys, Map properties) throws CacheException;

	/**
	 * Puts the given item into the cache.
	 * 
	 * Uses default properties.
	 * 
	 * @see #put(Object, Object, Map)
	 * @see #putAll(Map, Map)
	 * 
	 * @param key
	 *            identifier for item
	 * @param value
	 *            item to store
	 * @throws CacheException
	 *             if unable to complete request
	 */
	public void put(K key, V value) throws CacheException;

	/**
	 * Puts the given item into the cache.
	 * 
	 * Properties are passed to the datasource using a put().
	 * 
	 * @see #putAll(Map, Map)
	 * 
	 * @param key
	 *            identifier for item
	 * @param value
	 *            item to store
	 * @param properties
	 *            properties to pass to the datasource
	 * @throws CacheException
	 *             if unable to complete request
	 */
	public void put(K key, V value, Map properties) throws CacheException;

	/**
	 * Puts specified mappings into this cache.
	 * 
	 * This method puts as many items as possible. How many, how long they stay in the cache, etc is
	 * determined by the constituent strategies objects.
	 * 
	 * Uses default properties.
	 * 
	 * @see #put(Object, Object, Map)
	 * @see #putAll(Map, Map)
	 * 
	 * @param values
	 *            map of items to put in cache
	 * @throws CacheException
	 *             if unable to complete request
	 */
	public void putAll(Map<? extends K, ? extends V> values) throws CacheException;

	/**
	 * Puts specified mappings into this cache.
	 * 
	 * This method puts as many items as possible. How many, how long they stay in the cache, etc is
	 * determined by the constituent strategies objects.
	 * 
	 * Properties are passed to the datasource using a putAll().
	 * 
	 * @see #put(Object, Object, Map)
	 * 
	 * @param values
	 *            map of items to put in cache
	 * @param properties
	 *            properties to pass to datasource.
	 * @throws CacheException
	 *             if unable to complete request
	 */
	public void putAll(Map<? extends K, ? extends V> values, Map properties) throws CacheException;

	/**
	 * Invalidate given item in cache.
	 * 
	 * @param key
	 *            key of item to invalidate
	 * @throws CacheException
	 *             if unable to complete request
	 */
	public void invalidate(K key) throws CacheException;

	/**
	 * Invalidate given items in cache.
	 * 
	 * @param keys
	 *            collection of keys of items to invalidate
	 * @throws CacheException
	 *             if unable to complete request
	 */
	public void invalidateAll(Collection<? extends K> keys) throws CacheException;

	/**
	 * Invalidate all items in cache.
	 * 
	 * @throws CacheException
	 *             if unable to complete request
	 */
	public void invalidateAll() throws CacheException;

}
