package com.garderen.shared.cache.standard;

import com.garderen.shared.cache.CacheAlreadyExistsException;
import com.garderen.shared.cache.CacheException;
import com.garderen.shared.cache.IBroadcastingStrategy;
import com.garderen.shared.cache.ICache;
import com.garderen.shared.cache.ICacheDataSource;
import com.garderen.shared.cache.ICacheFactory;
import com.garderen.shared.cache.ICacheStrategy;
import com.garderen.shared.cache.IPeriodical;
import com.garderen.shared.cache.NoSuchCacheException;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The default implementation of ICacheFactory, used to create and retrieve caches.
 * <P>
 * It uses a periodical manager to keep the loaded periodical caches synchnronized
 * 
 */
public class StandardCacheFactory<K, V> implements ICacheFactory<K, V> {

	// Map of All the registered cache.
	private NullMaskingConcurrentHashMap<String, ICache<K, V>> caches = new NullMaskingConcurrentHashMap<String, ICache<K, V>>(1 << 6, .75f, 8);

	// cache periodical manager used for updating cache
	private PeriodicalManager periodicalManager;

	/**
	 * May be null, which the default constructor passes.
	 */
	private ICacheBroadcaster broadcaster;
	/**
	 * Creates a new instance with the specified period. A StandardCacheFactory should be a singleton.
	 * 
	 * @param period
	 *            the amount of time to wait between invocations of a periodical strategy
	 */
	public StandardCacheFactory(long period, ICacheBroadcaster broadcaster) {
		// No manager exists yet, so this creates one with the given period.
		this.setPeriod(period);
		this.broadcaster=broadcaster;
	}

	/**
	 * Creates a new instance with a default period of 15000 ms and no broadcaster.
	 * 
	 * @see StandardCacheFactory#StandardCacheFactory(long, ICacheBroadcaster)
	 */
	public StandardCacheFactory() {
		this(IPeriodical.DEFAULT_PERIOD_MSEC,null);
	}

	/**
	 * Initialize the periodical manager. This method is particularly useful as a hook to override. The only time it will be used is when no other periodical
	 * manager has been set.
	 * 
	 * @param period
	 *            the period to pass to the {@link PeriodicalManager#PeriodicalManager(long)} constructor.
	 */
	protected synchronized void initPeriodicalManager(long period) {
		periodicalManager = new PeriodicalManager(period);
	}

	/**
	 * See {@link StandardCacheFactory#initPeriodicalManager}. The default value for the period is 15000 ms.
	 */
	protected void initPeriodicalManager() {
		this.initPeriodicalManager(IPeriodical.DEFAULT_PERIOD_MSEC);
	}

	/**
	 * Allows you to set the periodical manager. The current periodical manager, if any, will be stopped.
	 * 
	 * @param manager
	 *            the periodical manager to use
	 */
	protected synchronized void setPeriodicalManager(PeriodicalManager manager) {
		// The old manager is stopped before the swap, so two managers never run for this factory.
		if (periodicalManager != null)
			periodicalManager.stop();
		periodicalManager = manager;
	}

	/**
	 * To get the periodical manager.
	 * 
	 * @return returns the current periodical manager
	 */
	public PeriodicalManager getPeriodicalManager() {
		return periodicalManager;
	}

	/**
	 * Sets the period of the periodicalManger to the specified value. If there is no periodical manager this initializes one.
	 * 
	 * @param period
	 *            the amount of time to wait inbetween periodical invocations
	 */
	public synchronized void setPeriod(long period) {
		if (periodicalManager == null)
			this.initPeriodicalManager(period);
		else {
			periodicalManager.setTimePeriod(period);
		}
	}

	
	public ICacheBroadcaster getBroadcaster() {
		return broadcaster;
	}

	public void setBroadcaster(ICacheBroadcaster broadcaster) {
		this.broadcaster = broadcaster;
	}

	/**
	 * Create a {@link CacheSpi}. This method is useful if you want to use a custom cache.
	 * 
	 * @param name
	 *            see {@link #create(String, List)}
	 * @param strategies
	 *            see {@link #create(String, List)}
	 * @param dataSource
	 *            see {@link #create(String, List, ICacheDataSource)}
	 * @return a cache instance
	 */
	protected CacheSpi<K, V> newCacheInstance(String name, List<? extends ICacheStrategy<K, V>> strategies, ICacheDataSource<K, V> dataSource)
			throws CacheException {
		return new StandardCache<K, V>(name, strategies, dataSource);
	}

	/**
	 * Return an object implementing {@link CacheBroadcastListenerSpi}.
	 * 
	 * @param cache
	 *            the cache that is "listening" for cache invalidation broadcasts
	 * @return
	 */
	protected CacheBroadcastListenerSpi newBroadcastListener(ICache<K, V> cache, ICacheBroadcaster broadcaster) throws CacheException {
		return new BroadcastHandler<K, V>(cache, broadcaster);
	}

	/**
	 * Implements the {@link #create(String, List, ICacheDataSource)} method of the {@link ICacheFactory} interface. See {@link ICacheFactory} for
	 * details
	 */
	public final ICache<K, V> create(String name, List<? extends ICacheStrategy<K,V>> strategies, ICacheDataSource<K, V> dataSource)
			throws CacheException {
		// Two threads may both build an instance. Only the one stored by putIfAbsent gets
		// periodical registration and broadcast listeners; the other is dropped.
		CacheSpi<K, V> result = (CacheSpi<K, V>) caches.get(name);
		CacheSpi<K, V> tempResult = null;
		if (result == null) {
			result = this.newCacheInstance(name, strategies, dataSource);
			tempResult = (CacheSpi<K, V>) caches.putIfAbsent(name, result);
			if (tempResult == null) {
				for (ICacheStrategy<K,V> strategy: strategies) {
					if (strategy instanceof IPeriodical) {
						this.getPeriodicalManager().register((IPeriodical) strategy);
					}
					// If there broadcast stragies then this is a clustered cache
					if (strategy instanceof BroadcastingStrategySpi) {
						((BroadcastingStrategySpi<K, V>)strategy).setBroadcastHandler(
								newBroadcastListener(result,getBroadcaster()));
						
					}
				}
			} else {
				result = tempResult;
			}
		}
		// This check also runs for an existing cache. Requesting the same name with different
		// strategies, ignoring watchers, or another data source instance throws
		// CacheAlreadyExistsException.
		if (!result.validateConfiguration(strategies, dataSource)) {
			throw new CacheAlreadyExistsException("Cache named \"" + name + "\" already exists with a different configuration");
		}
		return result;
	}

	/**
	 * Implements the {@link #create(String, List)} method of the {@link ICacheFactory} interface. See {@link ICacheFactory} for details.
	 * 
	 * @see #getCache
	 */
	public final ICache<K, V> create(String name, List<? extends ICacheStrategy<K,V>> strategies) throws CacheException {
		// With no data source, an existing cache that has one fails validation.
		return this.create(name, strategies, null);
	}

	/**
	 * Implements the {@link #createBroadcastingStrategy()} method of the {@link ICacheFactory} interface. See {@link ICacheFactory} for details.
	 */
	@SuppressWarnings("unchecked")
	public IBroadcastingStrategy<K,V> createBroadcastingStrategy() throws CacheException {
		return new StandardBroadcastingStrategy<K,V>();
	}

	/**
	 * Implements the {@link #getCache(String)} method of the {@link ICacheFactory} interface. See {@link ICacheFactory} for details.
	 */
	public ICache<K, V> getCache(String name) throws CacheException {
		ICache<K, V> result = caches.get(name);
		if (result == null) {
			throw new NoSuchCacheException("No cache named \"" + name + "\"");
		}
		return result;
	}

	/**
	 * Implements the {@link ICacheFactory#getCacheNames()} method of the {@link ICacheFactory} interface. See {@link ICacheFactory#getCacheNames} for
	 * details.
	 */
	public Set getCacheNames() {
		// Snapshot copy; later cache creation is not reflected.
		return new HashSet(Collections.list(caches.keys()));
	}
}
