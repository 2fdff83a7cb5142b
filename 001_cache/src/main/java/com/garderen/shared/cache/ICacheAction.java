package com.garderen.shared.cache;

import java.util.Collection;
import java.util.Map;

/**
 * Cache action used as a result of a cache strategy's purging of an item from a store.
 * 
 * @param <K>
 *            the type of key in a store
 * @param <V>
 *            the type of value in a store
 */
public interface ICacheAction<K, V> {

	/**
	 * Sets store associated with this action.
	 * 
	 * @param store
	 *            the store to set
	 */
	public void setStore(IStore<K, V> store);

	/**
	 * Method that specifies the action to take after an entry has been deleted or revalidated.
	 * 
	 * @param key
	 *            item deleted or revalidated
	 */
	public void onAction(K key);

	/**
	 * Method that specifies the actions to take after a number of entries have been deleted or
	 * revalidated.
	 * 
	 * @param keys
	 *            keys of items items deleted or revalidated
	 */
	public void onActions(Collection<? extends K> keys);

	/**
	 * Broadcasts that an item has been retrieved from a cache.
	 * 
	 * Most classes will ignore this message; it is provided for special applications that must deal
	 * with cache activity.
	 * 
	 * @param key
	 *            retrieved item key
	 * @param properties
	 *            properties relevant to ds request, may may be ignored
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
	 *            properties relevant to ds request, may may be ignored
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
	 *            properties relevant to the cache operation
	 */
	public void onAdd(K key, V value, Map properties);

	/**
	 * Broadcasts that a map of items has been added to this strategy.
	 * 
	 * @param items
	 *            map of items to be added
	 * @param properties
	 *            properties relevant to the cache operation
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
	 *            collection of keys items to remove
	 */
	public void onRemoveAll(Collection<? extends K> keys);

	/**
	 * Broadcasts that all items have been removed from store.
	 */
	public void onRemoveAll();

}
