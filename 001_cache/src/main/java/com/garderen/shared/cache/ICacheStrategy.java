package com.garderen.shared.cache;

import java.util.Collection;
import java.util.Map;

/**
 * Defines the behavior of a single intelligent agent that will piggy-back on the cache's request
 * flow.
 * 
 * Strategies can function in different ways. A "vote" strategy, for instance, would vote for
 * flow-through on each request type; if the cache received unanimous voting for each request it was
 * allowed to process. A "periodically purge" strategy (such as revalidation) will put itself on a
 * timer and when ticked upon will execute code to remove entries from the cache.
 * 
 * These strategies can be used to generate messages in a caching network as well as time-delayed
 * events, such as cache purges.
 * 
 * @param <K>
 *            the type of key in a store
 * @param <V>
 *            the type of value in a store
 */
public interface ICacheStrategy<K, V> {

	/**
	 * Assigns store to this strategy.
	 * 
	 * @param store
	 *            this strategy's store
	 */
	public void setStore(IStore<K, V> store);

	/**
	 * Gets the store of this strategy.
	 * 
	 * A strategy may contain other strategies, in which case a child strategy may have a store
	 * different from its parents. This method will always return this strategy's store.
	 * 
	 * @return the store of this strategy
	 */
	public IStore<K, V> getStore();

	/**
	 * Broadcasts that an item has been retrieved from a cache.
	 * 
	 * Most classes will ignore this message; it is provided for special applications that must deal
	 * with cache activity.
	 * 
	 * @param key
	 *            retrieved item key
	 * @param properties
	 *            properties used in the operation (may be ignored by this method)
	 * @throws CacheException
	 *             if unable to complete request
	 */
	public void onGet(K key, Map properties) throws CacheException;

	/**
	 * Broadcasts that a map of items has been retrieved from a cache.
	 * 
	 * Most classes will ignore this message; it is provided for special applications that must deal
	 * with cache activity.
	 * 
	 * @param keys
	 *            keys of retrieved items
	 * @param properties
	 *            properties used in the operation (may be ignored by this method)
	 * @throws CacheException
	 *             if unable to complete request
	 */
	public void onGetAll(Collection<? extends K> keys, Map properties) throws CacheException;

	/**
	 * Broadcasts that an item has been added to this strategy.
	 * 
	 * @param key
	 *            item that is now stored
	 * @param value
	 *            item that has been added to store
	 * @param properties
	 *            properties relevant to the cache operation (options that were sent down), may be
	 *            null
	 * @throws CacheException
	 *             if modification is prevented
	 */
	public void onPut(K key, V value, Map properties) throws CacheException;

	/**
	 * Broadcasts that a map of items has been added to this strategy.
	 * 
	 * @param items
	 *            map of items to add to strategy
	 * @param properties
	 *            properties relevant to the cache operation (options that were sent down), may be
	 *            null
	 * @throws CacheException
	 *             if modification is prevented
	 */
	public void onPutAll(Map<? extends K, ? extends V> items, Map properties) throws CacheException;

	/**
	 * Broadcasts that an item has been invalidated in this strategy.
	 * 
	 * @param key
	 *            item that has been invalidated
	 * @throws CacheException
	 *             if unable to complete request
	 */
	public void onInvalidate(K key) throws CacheException;

	/**
	 * Broadcasts that a collection of items has been invalidated in this strategy.
	 * 
	 * @param keys
	 *            collection of keys specifying items that have been invalidated
	 * @throws CacheException
	 *             if unable to complete request
	 */
	public void onInvalidateAll(Collection<? extends K> keys) throws CacheException;

	/**
	 * Broadcasts that a clear was issued in this strategy.
	 * 
	 * @throws CacheException
	 *             if unable to complete request
	 */
	public void onInvalidateAll() throws CacheException;

	/**
	 * Broadcasts that an item has been added to this strategy.
	 * 
	 * @param key
	 *            item that is now stored
	 * @param value
	 *            item that has been added to store
	 * @param properties
	 *            properties relevant to the cache operation (options that were sent down), may be
	 *            null
	 */
	public void onAdd(K key, V value, Map properties);

	/**
	 * Broadcasts that a map of items has been added to this strategy.
	 * 
	 * @param items
	 *            map of items to be added
	 * @param properties
	 *            properties relevant to the cache operation (options that were sent down), may be
	 *            null
	 */
	public void onAddAll(Map<? extends K, ? extends V> items, Map properties);

	/**
	 * Broadcasts that an item has been removed from this strategy.
	 * 
	 * @param key
	 *            item that has been removed from store
	 */
	public void onRemove(K key);

	/**
	 * Broadcasts that a collection of items have been removed from this strategy.
	 * 
	 * @param keys
	 *            keys of items to remove
	 */
	public void onRemoveAll(Collection<? extends K> keys);

	/**
	 * Broadcasts that all items have been removed from store.
	 */
	public void onRemoveAll();

}
