package com.garderen.shared.cache.standard;

import com.garderen.shared.cache.Audit;
import com.garderen.shared.cache.CacheException;
import com.garderen.shared.cache.IBackingStore;
import com.garderen.shared.cache.ICacheDataSource;
import com.garderen.shared.cache.ICacheStrategy;
import com.garderen.shared.cache.IStore;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

/**
 * The basic, default cache implementation. See the
 * {@link com.garderen.shared.cache.package-summary} documentation for more
 * information on caching in general.
 * <P>
 * <H4>
 * Data Source</H4>
 * 
 * A data source is supported, allowing durable storage (and possibly an
 * authoritative source) for the cached entries. The cache allows data to be
 * loaded from this source, but will not write to the data source.
 * <P>
 * 
 * While any implementor of {@link com.garderen.shared.cache.ICacheDataSource}
 * can be specified, the implementor can be any
 * {@link com.garderen.shared.cache.IBackingStore}, which allows the data source
 * to trigger cache fills and/or invalidations (or otherwise interact with the
 * cache) should data in the data source change. It is up to the data source to
 * determine when to do so.
 * 
 */
public class StandardCache<K, V> implements IStore<K, V>, CacheSpi<K, V> {
	/**
	* Debugging Log
	*/
	private static final Logger LOG = Logger.getLogger(StandardCache.class);
	// attributes supplied in constructor
	private String name;
	private List<ICacheStrategy<K,V>> strategies;
	private ICacheDataSource<K,V> dataSource;
	/**
	 * Entries are stored as ValueWrapper objects, never raw values. The sizing is initial capacity
	 * 32768 (1 << 15), load factor .75 and concurrency level 512 (1 << 9).
	 */
	private ConcurrentHashMap<K,Object> map = new NullMaskingConcurrentHashMap<K,Object>(1 << 15, .75f, 1<<9);
	private IWatcher<K,V> watcher = null;
	private static final String GET_ACTIVITY = StandardCache.class.getName() + "get.activity";

	/**
	 * Creates a cache with the given name, strategies and data source. A data source that is an IBackingStore gets this cache as its store.
	 */
	public StandardCache(String name, List<? extends ICacheStrategy<K, V>> strategies, ICacheDataSource<K,V> dataSource) throws CacheException {
		// The data source is set before the backing store gets this cache. Name and strategies are
		// set after, so during setStore the cache has no strategies yet.
		this();
		setDataSource(dataSource);		
		if (dataSource instanceof IBackingStore) {
			((IBackingStore) dataSource).setStore(this);
		}
		setName(name);
		setStrategies(strategies);
	}
	
	/**
	 * (Primarily) for unit testing. Does not set the cache name or load strategies or data source (though accessor methods exist).
	 */
	protected StandardCache() {		
	}

	/**
	 * Set the watcher for the cache, it will only be used for statistics. this looks for cache strategy that is an IWatcher, if it exist the watcher
	 * will replace it, otherwise the watcher argument will be added as a cache strategy
	 * 
	 * @param w
	 * @throws CacheException
	 */
	public void setWatcher(IWatcher<K,V> w) throws CacheException {
		// The watcher gets this cache as its store before it is put in the strategy list, so it is
		// never listed without a store.
		watcher = w;
		watcher.setStore(this);

		// do this loop first, so we have no intermediate state.
		for (int i = 0; i < this.getStrategies().size(); i++) {
			if (this.getStrategies().get(i) instanceof IWatcher) {
				this.getStrategies().set(i, watcher);
				return;
			}
		}
		// Builds a new list one larger and assigns it in one step, so a thread already iterating
		// the old list does not see it change.
		List<ICacheStrategy<K, V>> newStrategies = new ArrayList<ICacheStrategy<K, V>>(this.getStrategies().size() + 1);
		for (ICacheStrategy<K,V> strategy : this.getStrategies()) {
			if (strategy instanceof IWatcher) {
				return;
			}
			newStrategies.add(strategy);
		}
		newStrategies.add(watcher);
		// the strategies and the watcher already have this cache as their store
		this.strategies = newStrategies;
	}

	/**
	 * Returns the cache's namespace.
	 * 
	 * @return The name of the cache.
	 */
	public String getName() {
		return name;
	}

	/**
	 * See {@link IStore#get(Object)}.
	 */
	public V get(K key) throws CacheException {
		return get(key, null);
	}

	/**
	 * See {@link IStore#get(Object, Map)}
	 * 
	 */
	public V get(K key, Map properties) throws CacheException {
	    // Read once so that startActivity and finishActivity always pair up, even if auditing is
	    // toggled during the call.
	    boolean audit = Audit.isEnabled();
        if (audit) {
            Audit.startActivity("get(key=" + key + ")");
        }
        V result = null;
		try {
		    properties = maskNullProperties(properties);
			List<ICacheStrategy<K, V>> strategyList = getStrategies();

			// get the cache stores each strategy wants
			for (int i = 0; i < strategyList.size(); i++) {
				strategyList.get(i).onGet(key, properties);
			}
			ValueWrapper<V> rholder = (ValueWrapper<V>) getMap().get(key);
			if (audit) {
			    Audit.addEvent(rholder != null ? "L1 cache hit." : "L1 cache miss.");
			}
			// Loads only on a miss with a data source and a non-null key. Otherwise rholder stays
			// null and the result is null.
			if (rholder == null && getDataSource() != null && key != null) {
				FutureTask<V> task = new DataLoadTask(new DataLoader(key, properties));
				ValueWrapper<V> newHolder = new ValueWrapper<V>(task);
				// putIfAbsent picks one loading thread per key. Threads that lose the race wait on
				// the winner's task in getResult instead of loading again.
				ValueWrapper<V> oldHolder = (ValueWrapper<V>) getMap().putIfAbsent(
						key, newHolder);
				if (oldHolder == null) {
					if (audit) {
					    Audit.addEvent("Starting " + task + ".");
					}
					// The load runs synchronously on this thread. Its exception is held by the
					// task and rethrown from getResult.
					task.run();
					rholder = newHolder;
				} else {
				    if (audit) {
                        Audit.addEvent("Existing task " + oldHolder.getTask() + " is pending.");
                    }
					rholder = oldHolder;
				}
			}
			result = getResult(rholder, key); 
		} finally {
		    if (audit) {
                Audit.addEvent("Result is [" + result + "].");
                Audit.finishActivity();
            }
		}
		return result;
	}


    /** 
     * A utility to defensively ensure properties is non-null.
     * @param properties
     * @return
     */
    protected static Map maskNullProperties(Map properties) {
        // Callers and strategies may rely on a non-null map. A fresh mutable HashMap is used when
        // none is given.
        if (properties == null) {
		    properties = new HashMap();
		}
        return properties;
    }

    /**
	 * See {@link IStore#getAll(Collection)}.
	 */
	public Map<K, V> getAll(Collection<? extends K> keys) throws CacheException {
		return this.getAll(keys, null);
	}

	/**
	 * See {@link IStore#getAll(Collection,Map)}.
	 */
	@SuppressWarnings("unchecked")
	public Map<K, V> getAll(Collection<? extends K> keys, Map properties) throws CacheException {
        boolean audit = Audit.isEnabled();
        try {
            if (audit) {
                Audit.startActivity("getAll(keys=" + keys + ")");
            }
    		Map<K, V> result = new HashMap<K, V>();
    
    		properties = maskNullProperties(properties);
    		List<ICacheStrategy<K,V>> strategyList = this.getStrategies();
            for (int i = 0; i < strategyList.size(); i++) {
    			strategyList.get(i).onGetAll(keys, properties);
    		}
    
    		// get everything from the internal cache we can
    		Collection<K> missingValues = new HashSet<K>();
    		// A key whose cached value is null counts as missing and is passed to loadAll, unlike
    		// get.
    		for (K key : keys) {
    		    if (audit) {
    		        Audit.addEvent("L1 cache lookup for key=" + key + ".");
    		    }
    			// getResult waits for an entry that is still loading. A failed load throws
    			// CacheException out of getAll.
    			Object tempValue = getMap().get(key);
    			V value = null;
    			if (tempValue != null) {
    				value = getResult((ValueWrapper<V>) tempValue, key);
    			}
    			if (value != null) {
    			    if (audit) {
    			        Audit.addEvent("L1 cache hit, value=" + value + ".");
    			    }
    				result.put(key, value);
    			} else {
    			    if (audit) {
    			        Audit.addEvent("L1 cache miss.");
    			    }
                    missingValues.add(key);
    			}
    		}
    
    		// for what's not in the cache, get from the data source
    		if (getDataSource() != null && missingValues.size() > 0) {
    		    
    		    if (audit) {
    		        Audit.addEvent("Checking L2 cache for remaining keys: " + missingValues + ".");
    		    }
    			long startTime = System.currentTimeMillis();
    			// All misses are loaded in one batch. Keys absent from the returned map are absent
    			// from the result.
    			Map<K, V> loadedKeyValuePairs = getDataSource().loadAll(missingValues, properties);
    			if (audit) {
    			    Audit.addEvent("L2 cache lookup result: " + loadedKeyValuePairs + ".");
    			}
    			long elapsed = System.currentTimeMillis() - startTime;
    
    			if (LOG.isDebugEnabled()) {
    				LOG.debug("[Cache] [" + this.getName() + "] getAll(\"" + keys + "\"): datasource loadAll "
    						+ (loadedKeyValuePairs == null ? "EMPTY" : "") + " took " + elapsed + " ms.");
    			}
    			// The watcher gets one timing for the whole batch of missing keys.
    			if (this.watcher != null) {
    				this.watcher.loadTook(missingValues, elapsed);
    			}
    
    			if (loadedKeyValuePairs != null) {
    
    				// Loaded pairs go through putAll, so strategies see onPutAll and then
    				// onAddAll. If the data source returns null, only the hits are returned.
    				this.putAll(loadedKeyValuePairs, properties);
    				result.putAll(loadedKeyValuePairs);
    			}
    		}
            if (audit) {
                Audit.addEvent("result=" + result + ".");
            }
    		return result;
        }
        finally {
            if (audit) {
                Audit.finishActivity();
            }
        }
	}

	/**
	 * Returns a copy of the keys currently held in the cache.
	 */
	public HashSet<K> getAllKeys() throws CacheException {
		// Snapshot copy; later changes to the cache are not reflected.
		return new HashSet<K>(Collections.list(getMap().keys()));
	}

	/**
	 * See {@link IStore#put(Object, Object)}.
	 */
	public void put(K key, V value) throws CacheException {
		this.put(key, value, null);
	}

	/**
	 * See {@link IStore#put(Object, Object, Map)}.
	 */
	@SuppressWarnings("unchecked")
	public void put(K key, V value, Map properties) throws CacheException {
	    properties = maskNullProperties(properties);
	    List<ICacheStrategy<K, V>> strategyList = getStrategies();
		// put in the cache stores each strategy wants
		for (int i = 0; i < strategyList.size(); i++) {
			ICacheStrategy<K, V> strategy = strategyList.get(i);
			strategy.onPut(key, value, properties);
		}
		// Strategies see onPut first, and then onAdd from add.
		add(key, value, properties);
	}

	/**
	 * See {@link IStore#putAll(Map)}.
	 */
	@SuppressWarnings("unchecked")
	public void putAll(Map<? extends K,? extends V> keyValuePairs) throws CacheException {
		putAll(keyValuePairs, null);
	}

	/**
	 * See {@link IStore#putAll(Map, Map)}.
	 */
	@SuppressWarnings("unchecked")
	public void putAll(Map<? extends K, ? extends V> keyValuePairs, Map properties) throws CacheException {
	    properties = maskNullProperties(properties);
		List<ICacheStrategy<K, V>> strategyList = getStrategies();		
		// put in the cache stores each strategy wants
		for (int i = 0; i < strategyList.size(); i++) {
			strategyList.get(i).onPutAll(keyValuePairs, properties);
		}
		this.addAll(keyValuePairs, properties);
	}

	/**
	 * See {@link IStore#invalidate(Object)}.
	 */
	public void invalidate(K key) throws CacheException {
		List<ICacheStrategy<K, V>> strategyList = getStrategies();
		for (int i = 0; i < strategyList.size(); i++) {
			strategyList.get(i).onInvalidate(key);
		}
		this.remove(key);
	}

	/**
	 * See {@link IStore#invalidateAll(Collection)}.
	 */
	public void invalidateAll(Collection<? extends K> keys) throws CacheException {
		List<ICacheStrategy<K, V>> strategyList = getStrategies();
		for (int i = 0; i < strategyList.size(); i++) {
			strategyList.get(i).onInvalidateAll(keys);
		}
		this.removeAll(keys);
	}

	/**
	 * See {@link IStore#invalidateAll()}.
	 */
	public void invalidateAll() throws CacheException {
		List<ICacheStrategy<K, V>> strategyList = getStrategies();
		for (int i = 0; i < strategyList.size(); i++) {
			strategyList.get(i).onInvalidateAll();
		}
		this.removeAll();
	}

	/**
	 * See {@link CacheSpi#add(Object, Object, Map)}.
	 */
	@SuppressWarnings("unchecked")
	public void add(K key, V value, Map properties) {
	     properties = maskNullProperties(properties);
	     List<ICacheStrategy<K, V>> strategyList = getStrategies();
	     // The entry is stored before onAdd, so strategies can attach data with setStrategyData,
	     // which needs the wrapper to exist.
	     silentAdd(key, value);

		// put in the cache stores each strategy wants
        for (int i = 0; i < strategyList.size(); i++) {
			ICacheStrategy<K,V> strategy = strategyList.get(i);
			strategy.onAdd(key, value, properties);
		}
	}

	/**
	 * See {@link CacheSpi#addAll(Map, Map)}.
	 */
	@SuppressWarnings("unchecked")
	public void addAll(Map<? extends K, ? extends V> keyValuePairs, Map properties) {
	    properties = maskNullProperties(properties);
	    List<ICacheStrategy<K, V>> strategyList = getStrategies();
		// Every pair is stored before onAddAll for the same reason as in add.
		for(Map.Entry<? extends K, ? extends V> e:keyValuePairs.entrySet()){
           this.silentAdd(e.getKey(), e.getValue());
		}
        for (int i = 0; i < strategyList.size(); i++) {
			ICacheStrategy<K, V> strategy = strategyList.get(i);
			strategy.onAddAll(keyValuePairs, properties);
		}
	}

	/**
	 * See {@link CacheSpi#silentAdd(Object, Object)}.
	 */
	public void silentAdd(K key, V value) {
		// Wraps the value in an already completed task so getResult reads it without blocking.
		// Replacing an existing wrapper drops its strategy data. Threads already waiting on an old
		// task still get that task's result.
		FutureTask<V> task = new DataLoadTask(new SilentDataLoader<V>(value));
		task.run();
		ValueWrapper<V> holder = new ValueWrapper<V>(task);
		getMap().put(key, holder);
	}

	/**
	 * See {@link CacheSpi#remove(Object)}.
	 */
	public void remove(K key) {
		// Strategies are notified before the map entry goes, so they can still read their strategy
		// data for the key.
		List<ICacheStrategy<K, V>> strategyList = getStrategies();
		for (int i = 0; i < strategyList.size(); i++) {
			ICacheStrategy<K,V> strategy = strategyList.get(i);
			strategy.onRemove(key);
		}
		getMap().remove(key);
	}

	/**
	 * See {@link CacheSpi#removeAll(Collection)}.
	 */
	public void removeAll(Collection<? extends K> keys) {
	    List<ICacheStrategy<K, V>> strategyList = getStrategies();
        for (int i = 0; i < strategyList.size(); i++) {
			ICacheStrategy<K, V> strategy = strategyList.get(i);
			strategy.onRemoveAll(keys);
		}
		for (K key : keys) {
			getMap().remove(key);
		}
	}

	/**
	 * See {@link CacheSpi#removeAll()}.
	 */
	public void removeAll() {
		List<ICacheStrategy<K,V>> strategyList = getStrategies();
		for (int i = 0; i < strategyList.size(); i++) {
			ICacheStrategy<K,V> strategy = strategyList.get(i);
			strategy.onRemoveAll();
		}
		getMap().clear();
	}

	
	/**
     * See {@link CacheSpi#silentRemove(Object)}.
     */
	public V silentRemove(K key) {
		V result = null;
		// No strategy is notified. If the removed entry is still loading, this waits for it. A
		// failed load is logged and null is returned, as it is for an absent key.
		Object removedEntry = getMap().remove(key);
		try {
			result = getResult((ValueWrapper<V>) removedEntry, key);
		} catch (CacheException ex) {
			LOG.info("[Cache] [" + this.getName() + "] silentRemove(\"" + key
					+ "\") failed to reomve key/value in cache", ex);
		}
		return result;
	}

	/**
	 * Watchers are left out of the comparison, and the data source is compared by identity.
	 * Example: current [A, W] against given [A] is the same when A equals A.
	 */
	public boolean validateConfiguration(List<? extends ICacheStrategy<K, V>> strategies, ICacheDataSource<K, V> dataSource) {
		int sizeWithoutWatcher = this.getStrategies().size();

		for (ICacheStrategy<K,V> strategy: this.getStrategies()) {
			if (strategy instanceof IWatcher) {
				sizeWithoutWatcher--;
			}
		}
		boolean same = sizeWithoutWatcher == strategies.size();

		for (int i = 0; same && i < this.getStrategies().size(); i++) {
			ICacheStrategy<K,V> strategy = this.getStrategies().get(i);
			if (!(strategy instanceof IWatcher)) {
				same = strategy.equals(strategies.get(i));
			}
		}

		if (same) {
			same = this.getDataSource() == dataSource;
		}
		return same;
	}
	

	/**
	 * If holder is null it will return null. Otherwise, it exepects value to be set to a ValueWrapper. It will return the underlying value stored in
	 * the value wrapper.
	 */
	private V getResult(ValueWrapper<V> holder, K key) throws CacheException {
	    V result = null;
	    FutureTask<V> vFutureTask = null;
		boolean audit = Audit.isEnabled();
		if (holder != null) {
		    vFutureTask = holder.getTask();
		}
		// Auditing here applies only when there is a task to describe.
		audit &= vFutureTask != null;
		try {
		    if (audit) {
		        if (vFutureTask.isDone()) {
		            Audit.addEvent("Result is in-memory for " + vFutureTask + ".");
		        }
		        else {
		            Audit.addEvent("Waiting for result of " + vFutureTask + ".");
		        }
		    }
		    if (holder != null) {
			    // Blocks until the loading task has finished.
			    result = holder.get();
		    }
		} catch (InterruptedException ie) {
		    if (audit) {
                Audit.addEvent(vFutureTask + " was interrupted.");
            }
			// After an interrupt the interrupt flag is restored and null is returned.
			LOG.error("[Cache] [" + this.getName() + "] onGet(\"" + key + "\") failed to insert key/value in cache", ie);			
			Thread.currentThread().interrupt();
		} catch (ExecutionException ee) {
		    if (audit) {
                Audit.addEvent("Execution of " + vFutureTask + " failed.");
            }
			// The two-argument remove drops only this failed wrapper and not a newer one put by
			// another thread. The next get retries the load.
			getMap().remove(key, holder);
			Throwable cause = ee.getCause();			
			// A CacheException from the loader is rethrown unwrapped; anything else is wrapped.
			if (cause instanceof CacheException) {
				throw (CacheException) cause;
			} else {
				throw new CacheException(ee);
			}
		}
		return result; 
	}

    protected void setName(String name) {
		this.name = name;
	}

	protected List<ICacheStrategy<K,V>> getStrategies() {
		return strategies;
	}

	protected void setStrategies(List<? extends ICacheStrategy<K,V>> strategies) throws CacheException {
		// Copies the given list, so later changes to the caller's list do not affect the cache. An
		// IllegalStateException from setStore is rethrown as CacheException.
		this.strategies = new ArrayList<ICacheStrategy<K,V>>();
		for (ICacheStrategy<K,V> strategy : strategies) {
			this.strategies.add(strategy);
			try {
				strategy.setStore(this);
			} catch (IllegalStateException e) {
				throw new CacheException(e);
			}
		}
	}

	protected ICacheDataSource<K,V> getDataSource() {
		return dataSource;
	}

	protected void setDataSource(ICacheDataSource<K,V> dataSource) {
		this.dataSource = dataSource;
	}
    protected ConcurrentHashMap<K,Object> getMap() {
        return map;
    }

    public int getNumberOfEntries() {
    	return map.size();
    }    
	/**
     * Replaces the map that holds the cache entries.
     * @param map
     */
    protected void setMap(ConcurrentHashMap<K,Object> map) {
        this.map = map;
    }
    
    /**
     * Since this method is public, it should be noted that it should be used judiciously! It should only be used when there is a very good reason for
     * using a watcher.
     * 
     * @return
     */
    public IWatcher<K,V> getWatcher() {
		return watcher;
	}


	/**
	 * An interface to get callbacks about cache loading.
	 * 
	 */
	public interface IWatcher<K,V> extends ICacheStrategy<K,V> {

		/**
		 * The single-key form is called by DataLoader; the collection form by getAll with the keys
		 * that missed.
		 */
		void loadTook(Object key, long elapsed);
        void loadTook(Collection keys, long elapsed);
        
	}
	

	private class DataLoader implements Callable<V> {
		K key;
		Map properties;
		
		DataLoader(K key, Map properties) {
			this.key = key;
			this.properties = properties;
		}

		/**
		 * Runs inside the DataLoadTask on the thread that won putIfAbsent. The wrapper is already
		 * in the map, so strategies called from postLoad can attach data to it.
		 */
		public V call() throws CacheException {
		    boolean audit = Audit.isEnabled();
		    try {
		        if (audit) {
		            Audit.addEvent("L2 cache lookup started.");
		        }
			long startTime = System.currentTimeMillis();
			V dataSourceResult = getDataSource().load(key, properties);
			if (audit) {
			    Audit.addEvent(dataSourceResult != null ? "L2 cache hit." : "L2 Cache miss.");
			}
			long elapsed = System.currentTimeMillis() - startTime;

			if (LOG.isDebugEnabled()) {
				LOG.debug("[Cache] [" + StandardCache.this.getName() + "] get(\"" + key + "\"): datasource loadAll "
						+ (dataSourceResult == null ? "EMPTY" : "") + " took " + elapsed + " ms.");
			}
			if (watcher != null) {
				watcher.loadTook(key, elapsed);
			}
			// A null load result is cached as a value too, so later get calls return null without
			// reloading.
			postLoad(key, dataSourceResult, properties);
                      	if (audit) {
		            Audit.addEvent("Result of L2 cache lookup is [" + dataSourceResult + "].");
		        }
	            return dataSourceResult;
		    }
		    finally {
		        if (audit) {
		            Audit.finishActivity();
		        }
		    }
		}
		@Override
		public String toString() {
		    return "DataLoader[key=" + key + "]";
		}
	}
		
	/**
	 * @param key
	 * @param dataSourceResult
	 */
	protected void postLoad(K key, V dataSourceResult, Map properties) {
		List<ICacheStrategy<K,V>> strategyList = getStrategies();
		for (int i = 0; i < strategyList.size(); i++) {
			strategyList.get(i).onAdd(key, dataSourceResult, properties);
		}
	}
    

	/**
	* The purpose of this class is to wrap objects that will be kept in the cache store. This is because we need to
	* track the status of the object, whether is has been loaded in the cache store or if it is currently in the process
	* of being loaded by some thread. Also, it is necessary to hold references to strategies that have insert data
	* referencing a particular object.
	*/
	private class ValueWrapper<V> {
		private FutureTask<V> task;
		private AtomicReference<Object> result;
		
		/** 
		 * Track strategies objects related to a particular key
		 */
		private ConcurrentMap<ICacheStrategy<K,V>, Object> strategyData = new ConcurrentHashMap<ICacheStrategy<K,V>, Object>(8, .75f, 8);

		public ValueWrapper(FutureTask<V> task) {
			// The wrapper itself is the sentinel for "not yet read", since null is a valid cached
			// value.
			result = new AtomicReference<Object>(this);
			this.task = task;
		}

		public V get() throws InterruptedException, ExecutionException {
		    // We have to use a sentinel value, rather than null,
		    // since null is a possible value (this could be because
		    // of an auto-populating model store, as an example).
		    if (result.get() == this) {
                // Two threads may both call task.get() here. Both get the same completed result,
                // so either set is fine.
                this.result.set(this.task.get());
            }
            return (V)this.result.get();
		}
		

		public Object setStrategyData(ICacheStrategy<K,V> owner, Object data, boolean overwrite) {
			// With overwrite the previous data is returned, or null if there was none.
			if (overwrite) {
				return strategyData.put(owner, data);
			}
			else {
				Object oldData = strategyData.putIfAbsent(owner, data);
				// Without overwrite the data now stored is returned: the existing data if present,
				// else the new data.
				return oldData == null ? data : oldData;
			}
		}

		public Object getStrategyData(ICacheStrategy owner) {
			return strategyData.get(owner);
		}

		public FutureTask<V> getTask() {
			return task;
		}
	}

	protected class DataLoadTask extends FutureTask<V> {
	    private final Callable<V> loader;
	    /**
	     * Captured when the task is constructed, not when it runs. It is used only in toString.
	     */
	    private final Thread initiatingThread = Thread.currentThread();
	    
	    public DataLoadTask(Callable<V> loader) {
	        super(loader);
	        this.loader = loader;
	    }
	    @Override
	    public String toString() {
	        return "DataLoadTask[loader=" + loader + ", initiatingThread=" + initiatingThread.getName() + "]";
	    }
	}

	private class SilentDataLoader<V> implements Callable<V> {
		V value;

		SilentDataLoader(V value) {
			this.value = value;
		}

		public V call() {
			return this.value;
		}
		
		@Override
		public String toString() {
		    return "SilentDataLoader[value=" + value + "]";
		}
	}
	/**
	 * Set the strategy data owned by owner. If overwrite is false the old data may be returned.
	 * 
	 * @param owner -
	 *            The (relevant) CacheStrategy
	 * @param data -
	 *            The data that the above CacheStrategy should keep around
	 * @param overwrite -
	 *            should you overwrite the old data
	 * @return May be null -
	 * @see #getStrategyData
	 */
	public Object setStrategyData(K key, ICacheStrategy<K,V> owner, Object data, boolean overwrite) {
		Object result = null;
		// Nothing is stored, and null is returned, when the key has no entry.
		ValueWrapper<V> wrapper = getWrapper(key);
		if (wrapper != null) {
			result = wrapper.setStrategyData(owner, data, overwrite);
		}
		return result;
	}

	public Object setStrategyData(K key, ICacheStrategy<K,V> owner, Object data) {
		return setStrategyData(key, owner, data, false);
	}

	@SuppressWarnings("unchecked")
	public Object getStrategyData(K key, ICacheStrategy<K,V> owner) {
		Object result = null;
		ValueWrapper<V> wrapper = getWrapper(key);
		if (wrapper != null) {
			result = wrapper.getStrategyData(owner);
		}
		return result;
	}

	@SuppressWarnings("unchecked")
    private ValueWrapper<V> getWrapper(K key) {
	   return (ValueWrapper<V>)getMap().get(key);
	}

	public Set<K> keySet() {
		// This is a live view of the map's keys, unlike the copy from getAllKeys.
		return ((AbstractMap) getMap()).keySet();
	}

	public Map<String, Object> debug(K key) {
		Map<String, Object> result = new HashMap<String, Object>();
		// A CacheException from the data source is ignored and an empty map is returned.
		try {
			result.putAll(this.dataSource.debug(key));
		} catch (CacheException e) {
		}
		return result;
	}
}
