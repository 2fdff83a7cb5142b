package com.garderen.shared.cache;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Grouping of items with unique keys under a common name.
 * 
 * This layer must be thread-safe.
 * 
 * @param <K>
 *            the type of key in a store
 * @param <V>
 *            the type of value in a store
 */
public interface IStore<K, V> {

	/**
	 * Gets store name.
	 * 
	 * @return store name
	 */
	public String getName();

	/**
	 * Adds item to store.
	 * 
	 * @param key
	 *            item's unique ID
	 * @param item
	 *            item to be stored
	 * @param properties
	 *            properties relevant to the store's cache activity
	 */
	public void add(K key, V item, Map properties);

	/**
	 * Adds a map of items to the cache.
	 * 
	 * @param items
	 *            map of items to add
	 * @param properties
	 *            properties relevant to the store's cache activity
	 */
	public void addAll(Map<? extends K, ? extends V> items, Map properties);

	/**
	 * Adds item to store without notifying strategies.
	 * 
	 * @param key
	 *            key identifying the object
	 * @param value
	 *            storable object
	 */
	public void silentAdd(K key, V value);

	/**
	 * Removes item with given ID. The strategies overseeing this store are notified.
	 * 
	 * @param key
	 *            key of item to remove
	 */
	public void remove(K key);

	/**
	 * Removes all items with given key.
	 * 
	 * @param keys
	 *            collection of items to remove
	 */
	public void removeAll(Collection<? extends K> keys);

	/**
	 * Removes all items in store.
	 * 
	 */
	public void removeAll();

	/**
	 * Removes item with given key without notifying strategies.
	 * 
	 * @param key
	 *            key identifying the object
	 * @return removed item
	 */
	public V silentRemove(K key);

	/**
	 * Gets number of entries.
	 * 
	 * @return number of entries
	 */
	public int getNumberOfEntries();

	/**
	 * Sets strategy's private data for an object.
	 * 
	 * @param key
	 *            key identifying object for which to store strategy data
	 * @param strategy
	 *            {@link ICacheStrategy} that serves as key in strategy data map
	 * @param data
	 *            private data of strategy
	 * @return strategy data result
	 */
	public Object setStrategyData(K key, ICacheStrategy<K, V> strategy, Object data);

	/**
	 * Sets strategy's private data for an object.
	 * 
	 * @param key
	 *            key identifying object for which to store strategy data
	 * @param strategy
	 *            {@link ICacheStrategy} that serves as key in strategy data map
	 * @param data
	 *            private data of strategy
	 * @param create
	 *            true to create a new record if one does not already exist
	 * @return strategy data result
	 */
	public Object setStrategyData(K key, ICacheStrategy<K, V> strategy, Object data, boolean create);

	/**
	 * Gets private data of a strategy.
	 * 
	 * @param key
	 *            key identifying object for which to store strategy data
	 * @param strategy
	 *            {@link ICacheStrategy} that specifies which strategy data to get
	 * @return strategy's private data
	 */
	public Object getStrategyData(K key, ICacheStrategy<K, V> strategy);

	/**
	 * Gets keys of the entries in this store.
	 * 
	 * @return set of keys
	 */
	public Set<K> keySet();

	/**
	 * Gets debug information about an entry.
	 * 
	 * @param key
	 *            key about which to get debug information
	 * @return map of information
	 */
	public Map<String, Object> debug(K key);

}
