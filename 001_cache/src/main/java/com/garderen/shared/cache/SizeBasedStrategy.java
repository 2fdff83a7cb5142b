package com.garderen.shared.cache;

import com.garderen.shared.cache.standard.ICacheUsage;
import com.garderen.shared.cache.standard.LruCacheUsage;
import com.garderen.shared.cache.standard.TopNCriterion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Size based strategy that will not take more than a specified number of keys.
 * @param <K> Type used for keys
 * @param <V> Type used for values
 */
public abstract class SizeBasedStrategy<K, V> extends ActionBasedCacheStrategy<K, V> {

    private int sizeOfCache;
    /**
     * LRU usage is the default; subclasses can replace it through setUsage before use.
     */
    private ICacheUsage<K, V> usage;

    public SizeBasedStrategy(int sizeOfCache) {
        // Example: a size of 0 throws here, so no strategy exists with a non-positive limit.
        if (sizeOfCache <= 0) {
            throw new IllegalArgumentException("Size of cache must be greater than 0.");
        }
        this.sizeOfCache = sizeOfCache;
        //assign an lRU usage map as default
        this.usage = new LruCacheUsage<>();
    }

    public SizeBasedStrategy(ICacheAction<K, V> action, int sizeOfCache) {
        // The size is validated before the action is attached.
        this(sizeOfCache);
        setCacheAction(action);
    }

    protected int getSizeOfCache() {
        return sizeOfCache;
    }

    /**
     * Retrieves the cache usage object – mainly for
     * diagnostic purposes.
     */
    public ICacheUsage<K, V> getUsage() {
        return usage;
    }

    /**
     * Set the cache usage object. This must be called prior to the ConcurrentCache
     * being used.
     * @param usage usageMap to assign
     */
    protected void setUsage(ICacheUsage<K, V> usage) {
        // Replacing usage after entries are tracked loses their usage data.
        this.usage = usage;
    }

    /**
     * Return a snapshot of the first max keys based of the current usageMap in key order.
     * @param max maximum number of keys to snapshot
     */
    public List<K> getUsageSnapshot(int max) {
        // Copying into an ArrayList detaches the result from the usage structure.
        return new ArrayList<K>(usage.topKeys(new TopNCriterion<>(max)));
    }

    /**
     * Return a snapshot of the current entire usageMap in key order.
     */
    public List<K> getUsageSnapshot() {
        // Integer.MAX_VALUE means the snapshot has no cap.
        return getUsageSnapshot(Integer.MAX_VALUE);
    }

    /**
     * Called when an item is invalidated
     *
     * @param key invalidated
     */
    public void onInvalidate(K key) throws CacheException {
        //does nothing
    }

    /**
     * Called when a list of keys are invalidated
     *
     * @param keys invalidated
     */
    @Override
    public void onInvalidateAll(Collection<? extends K> keys) throws CacheException {
        //does nothing
    }

    /**
     * Called when all items are invalidated
     */
    public void onInvalidateAll() throws CacheException {
        //does nothing
    }

    /**
     * Called when a value object is removed from the Underlying cache.
     *
     * @param keyObj The key to be removed
     */
    public synchronized void onRemove(K keyObj) {
        //check if removing the key actually removed something
        if (getUsage().remove(keyObj) != null) getCacheAction().onRemove(keyObj);
    }

    /**
     * Called when a set of values are removed from the underlying ConcurrentCache
     *
     * @param keys that will be removed
     */
    @Override
    public void onRemoveAll(Collection<? extends K> keys) {
        // Each key goes through the synchronized onRemove, so the lock is taken per key, not for
        // the whole batch.
        for (K keyObj : keys) {
            onRemove(keyObj);
        }
    }

    /**
     * called when all values are removed from the underlying cache
     */
    public synchronized void onRemoveAll() {
        //clear out the ConcurrentCache
        getCacheAction().onRemoveAll();
        //clear out the usageMap
        getUsage().clear();
    }

}
