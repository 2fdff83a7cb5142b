package com.garderen.shared.cache;

import java.util.Collection;
import java.util.Map;

/**
 * Underlying store that provides data for cache. May be serialized.
 * 
 * @param <K>
 *            the type of key in a store
 * @param <V>
 *            the type of value in a store
 */
public interface IBackingStore<K, V> extends ICacheDataSource<K, V> {

	/**
	 * Key for debug information where store path is to be returned.
	 */
	public static final String DEBUG_KEY_BACKING_STORE_PATH = "BACKING_STORE_PATH";

	/**
	 * Stores an item identified by given key.
	 * 
	 * @param key
	 *            location to store item
	 * @param value
	 *            data to store
	 * @throws CacheException
	 *             if unable to serialize data before storing
	 */
	public void store(K key, V value) throws CacheException;

	/**
	 * Stores all items in provided map.
	 * 
	 * @param items
	 *            map of items to be serialized
	 * @throws CacheException
	 *             if unable to serialize data before storing
	 */
	public void storeAll(Map<K, V> items) throws CacheException;

	/**
	 * Loads item associated with given key.
	 * 
	 * @param key
	 *            key that uniquely identifies object
	 * @return stored item
	 * @throws CacheException
	 *             if unable to deserialize item
	 */
	public V load(K key) throws CacheException;

	/**
	 * Loads all items associated with specified keys.
	 * 
	 * @param keys
	 *            collection of item locations to load
	 * @return map with locations as keys and items loaded from those locations as values
	 * @throws CacheException
	 *             if unable to deserialize item
	 */
	public Map<K, V> loadAll(Collection<? extends K> keys) throws CacheException;

	/**
	 * Removes specified item from backing store.
	 * 
	 * @param key
	 *            key of item to delete
	 * @throws CacheException
	 *             if unable to find or delete item
	 */
	public void delete(K key) throws CacheException;

	/**
	 * Removes all specified items.
	 * 
	 * @param keys
	 *            collection of key of items to delete
	 * @throws CacheException
	 *             if unable to delete item
	 */
	public void deleteAll(Collection<? extends K> keys) throws CacheException;

	/**
	 * Removes all items in store.
	 * 
	 * @throws CacheException
	 *             if unable to delete items
	 */
	public void deleteAll() throws CacheException;

	/**
	 * Requests that the item identified by given key be deleted when the virtual machine
	 * terminates.
	 * 
	 * @param key
	 *            key of item to delete
	 */
	public void deleteOnExit(K key);

	/**
	 * Requests that the specified items be deleted when the virtual machine terminates.
	 * 
	 * @param keys
	 *            collection of keys of items to delete
	 * @throws CacheException
	 *             if unable to mark the items
	 */
	public void deleteAllOnExit(Collection<K> keys) throws CacheException;

	/**
	 * Gets the time the item identified by given key was last modified.
	 * 
	 * @param key
	 *            key of item
	 * @return time of last modification in milliseconds since the epoch or 0 if key is not
	 *         represented by entry in backing store
	 */
	public long lastModified(K key);

	/**
	 * Gets the size of the stored item identified by given key.
	 * 
	 * @param key
	 *            key of item
	 * @return size in bytes or 0 if key is not represented by entry in backing store
	 */
	public long fileSize(K key);

	/**
	 * Note the access time for an entry represented by key.
	 * 
	 * @param key
	 *            key representing file to access
	 * @param timestamp
	 *            timestamp to set
	 * @return 8 byte time of last access in milliseconds since the epoch (January 1, 1970, 00:00:00
	 *         GMT) or 0 if key is not represented by entry in backing store
	 * @throws CacheException
	 *             if unable to access
	 */
	public long noteAccess(K key, long timestamp) throws CacheException;

	/**
	 * Sets underlying store for this backing store.
	 * 
	 * @param store
	 *            underlying store
	 */
	public void setStore(IStore<K, V> store);

}
