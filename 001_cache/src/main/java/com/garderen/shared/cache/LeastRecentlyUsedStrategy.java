package com.garderen.shared.cache;

import java.util.Map;

/**
 * Cache strategy that limits the number of items in the cache to an arbitrary number. As new items
 * are added to an already full cache, least-recently used items are purged.
 *
 * This uses the concept of "most recently used" meaning that if an item has been accessed more
 * recently than another item, it is "more important" and will stay in the cache while the other
 * gets evicted.
 *
 * @param <K> the type of key in a store
 * @param <V> the type of value in a store
 */
public abstract class LeastRecentlyUsedStrategy<K, V> extends SizeBasedStrategy<K, V> {

    /**
     * Constructor specifying cache size only.
     *
     * @param sizeOfCache max size of cache
     */
    public LeastRecentlyUsedStrategy(int sizeOfCache) {
        super(sizeOfCache);
    }

    /**
     * Constructor specifying cache action and maximum cache size.
     *
     * @param cacheAction actions to take when removing an item from the cache
     * @param sizeOfCache max size of cache
     */
    public LeastRecentlyUsedStrategy(ICacheAction<K, V> cacheAction,
            int sizeOfCache) {
        super(cacheAction, sizeOfCache);
    }

    /**
     * {@inheritDoc}
     *
     * Looks the item up in the usage map, thereby marking it as accessed, and passes the get on to
     * the cache action if it is present.
     */
    @Override
    public synchronized void onGet(K key, Map properties)
            throws CacheException {
        // The lookup also marks the entry as accessed in the usage map. Keys not tracked are
        // ignored, and the action is not told of them.
        if (getUsage().get(key) != null) {
            getCacheAction().onGet(key, properties);
        }
    }

    /**
     * {@inheritDoc}
     *
     * Adds item to the usage map.
     */
    @Override
    public synchronized void onAdd(K key, V value, Map properties)  {
        // synchronized, so usage map updates and action notifications on this strategy do not
        // interleave with gets.
        getUsage().put(key, value);
        getCacheAction().onAdd(key, value, properties);
    }

    /**
     * {@inheritDoc}
     *
     * Adds items to the usage map.
     */
    @Override
    public synchronized void onAddAll(Map<? extends K, ? extends V> items, Map properties) {
        getUsage().putAll(items);
        getCacheAction().onAddAll(items, properties);
    }

}
