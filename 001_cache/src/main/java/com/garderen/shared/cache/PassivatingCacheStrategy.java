package com.garderen.shared.cache;

import java.io.File;
import java.io.Serializable;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Passivating implementation of a cache strategy, this implementation automatically
 * wraps an internal SizeBasedStrategy that passivates to disk based on plugged
 * in configuration properties.
 *
 * @param <K>
 * @param <V>
 */
public class PassivatingCacheStrategy<K, V extends Serializable> extends CacheStrategy<K, V> {
	/** LOG */
	private static final Logger LOG = Logger.getLogger(PassivatingCacheStrategy.class);
	/** size based strategy internal to the passivating cache strategy, handles most functions */
	private SizeBasedStrategy<K, V> wrappedStrategy;
	/** directory for page file */
	private File storageDirectory;
	/** size of cache before passivation occurs */
	private int cacheSize = 10;

	/**
	 * Constructs a PassivatingCacheStrategy using the given directory and cache size
	 * @param storageDirectory directory to use for page file
	 * @param cacheSize size of cache before passivation occurs
	 */
	public PassivatingCacheStrategy(File storageDirectory, int cacheSize) {
		super();
		this.storageDirectory = storageDirectory;
		this.cacheSize = cacheSize;
	}

	/**
	 * Constructs a PassivatingCacheStrategy with default storage directory (null) and a default cache size of 10.
	 * The default constructor will result in a ExpiringCacheAction, which effectively turns this implementation
	 * into a LRU with limited size
	 */
	public PassivatingCacheStrategy() {
		// A null directory makes getWrappedStrategy build an LRU with an ExpiringCacheAction, so
		// nothing is passivated.
		this(null, 10);
	}

	/**
	 * Sets the storageDirectory to the given value
	 * @param storagePath
	 */
	public synchronized void setStoragePath(String storagePath) {
		storageDirectory = new File(storagePath);
		// The directory is created before the wrapped strategy is rebuilt to use it.
		if (!storageDirectory.exists()) storageDirectory.mkdirs();
		// Dropping the wrapped strategy makes the next call rebuild it with the new path. The old
		// strategy's usage data is not carried over.
		setWrappedStrategy(null);
	}

	/**
	 * Set the size of the ConcurrentCache to the given size, any value less that 1 is invalid.
	 * @param cacheSize
	 */
	public synchronized void setCacheSize(int cacheSize) {
		this.cacheSize = cacheSize;
		// The size is not checked here; it is only handed to the strategy built on next use.
		setWrappedStrategy(null);
	}

	/**
	 * Sets the refing store
	 * @param store
	 */
	@Override
	public void setStore(IStore<K, V> store) {
		// This may build the wrapped strategy while getStore() still returns the old store, so the
		// new store is passed in explicitly before super is updated.
		getWrappedStrategy().setStore(store);
		super.setStore(store);
	}

	/**
	 * Called when the given key is accessed
	 *
	 * @param key        the key being accessed, not null
	 * @param properties
	 */
	public void onGet(K key, Map properties) throws CacheException {
		// Every callback delegates through getWrappedStrategy, so any of them may trigger the lazy
		// build.
		getWrappedStrategy().onGet(key, properties);
	}

	/**
	 * Called when a value is put into the cache
	 *
	 * @param key        the key being set, not null
	 * @param value      the value being set, not null
	 * @param properties
	 */
	public void onPut(K key, V value, Map properties) throws CacheException {
		getWrappedStrategy().onPut(key, value, properties);
	}

	/**
	 * Called when the given key is invalidated
	 *
	 * @param key The key to invalidate
	 */
	public void onInvalidate(K key) throws CacheException {
		getWrappedStrategy().onInvalidate(key);
	}

	/**
	 * Called when all elements are invalidated
	 */
	public void onInvalidateAll() throws CacheException {
		getWrappedStrategy().onInvalidateAll();
	}

	/**
	 * Pass through add command
	 * @param key        key to be added
	 * @param value      value of key added
	 * @param properties param object that is set by the caller to pass arbitrary parameters to the IStore or proxy
	 */
	public void onAdd(K key, V value, Map properties) {
		getWrappedStrategy().onAdd(key, value, properties);
	}

	/**
	 * Pass through removal command
	 * @param key
	 */
	public void onRemove(K key) {
		getWrappedStrategy().onRemove(key);
	}

	/**
	 * Pass through remove all command
	 */
	public void onRemoveAll() {
		getWrappedStrategy().onRemoveAll();
	}

	/**
	 * Fetch the wrapped strategy, this will create a new strategy
	 * if one does not exist.
	 * @return wrapped strategy
	 */
	protected SizeBasedStrategy<K, V> getWrappedStrategy() {
		if (wrappedStrategy == null) {
			if (storageDirectory != null) {
				// Object is used as the lookup key type because the strategy does not care what
				// the handler returns.
				IPassivationStorageHandler<K, V, Object> handler = new FileSerializingPassivationStorageHandler<>(storageDirectory);
				PassivatingCacheAction<K, V, Object> passivatingCacheAction = new PassivatingCacheAction<K, V, Object>(handler);
				setWrappedStrategy(new HardLeastRecentlyUsedStrategy<K, V>(passivatingCacheAction, cacheSize));
			} else {
				//no directory, passivation not support, just use an expiring cache action with a LRU strategy
				LOG.warn("No storage path specified for " + this.getClass().getName() + ", entries will not be passivated.");
				setWrappedStrategy(new HardLeastRecentlyUsedStrategy<K, V>(new ExpiringCacheAction(), cacheSize));
			}
			// A strategy rebuilt after a store was set picks that store up here. Before any store
			// exists, setStore passes it in later.
			if (getStore() != null) {
				wrappedStrategy.setStore(getStore());
			}
		}
		return wrappedStrategy;
	}

	/**
	 * Set the internal wrapped strategy, it is reset when the cache size or storage directory is changed.
	 * The strategy setup here should be the same as
	 * {@link #getWrappedStrategy} returns otherwise adds will be missed.
	 * @param wrappedStrategy to wrap
	 */
	protected void setWrappedStrategy(SizeBasedStrategy<K, V> wrappedStrategy) {
		// Passing null forces a rebuild on the next getWrappedStrategy call.
		this.wrappedStrategy = wrappedStrategy;
	}

}
