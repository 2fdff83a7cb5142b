package com.garderen.shared.cache;

import java.util.List;

/**
 * Provides access to caches and the flexibility to create more.
 * 
 * Since caches are defined in order to do a specific set of tasks in an optimal fashion, this class
 * is provided so that clients can guarantee that a certain level of "intelligence" is added to the
 * caching system. It allows for:
 * <ul>
 * <li>Introspection</li>
 * <li>Centralized caching activity</li>
 * <li>Multiple levels of caching (server, class, etc)</li>
 * <li>Multiple processes to take part in multi-level caches</li>
 * </ul>
 * 
 * @param <K>
 *            the type of key in a store
 * @param <V>
 *            the type of value in a store
 * 
 */
public interface ICacheFactory<K, V> {

	/**
	 * Creates a cache with the given name and level of "intelligence" that performs the behavior
	 * specified by the strategies passed in.
	 * 
	 * @param name
	 *            of the new cache
	 * @param strategies
	 *            strategies of new cache
	 * @return the newly created cache
	 * @throws CacheException
	 *             if unable to create or add to factory
	 */
	public ICache<K, V> create(String name, List<? extends ICacheStrategy<K, V>> strategies) throws CacheException;

	/**
	 * Creates a cache with the given name and level of "intelligence" that performs the behavior
	 * specified by the strategies passed in.
	 * 
	 * The specified data source will be associated with the cache.
	 * 
	 * @param name
	 *            of the new cache
	 * @param strategies
	 *            strategies of new cache
	 * @param dataSource
	 *            data source to associate with cache
	 * @return the newly created cache
	 * @throws CacheException
	 *             if unable to create or add to factory
	 */
	public ICache<K, V> create(String name, List<? extends ICacheStrategy<K, V>> strategies, ICacheDataSource<K, V> dataSource) throws CacheException;

	/**
	 * Creates a strategy capable of notifying as well as accepting notification from like caches
	 * that are managed by this cache factory.
	 * 
	 * @return a network broadcasting strategy
	 * @throws CacheException
	 *             if unable to create strategy
	 */
	public IBroadcastingStrategy<K, V> createBroadcastingStrategy() throws CacheException;

	/**
	 * Gets a reference to a cache with the given name. Creates it with no strategies if one does
	 * not already exist. This should be a persistent reference to that cache. References held
	 * should be valid for the lifetime of the factory.
	 * 
	 * @param name
	 *            of the cache to retrieve
	 * @return an existing ICache, with that name
	 * @throws CacheException
	 *             if unable to create or add to factory
	 */
	public ICache<K, V> getCache(String name) throws CacheException;

}
