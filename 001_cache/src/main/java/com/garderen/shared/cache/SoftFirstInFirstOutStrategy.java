package com.garderen.shared.cache;

import com.garderen.shared.cache.standard.ICacheUsageCriterion;
import com.garderen.shared.cache.standard.TopNCriterion;

import java.util.Collection;
import java.util.Map;

/**
 * A soft limited implementation of the FirstInFirstOutStrategy. In such a strategy,
 * the cache may grow beyond its size in between periods - but pruning occurs on the onPeriod callback. A soft strategy could
 * be used, for example, when eviction should be postponed until the server is idle and blocking request processing is not a problem.
 */
public class SoftFirstInFirstOutStrategy<K, V> extends FirstInFirstOutStrategy<K, V> implements IPeriodical {

    /**
     * Puts are ignored between periods. onPeriod hands the cache action the topKeys for usage size
     * minus sizeOfCache. Example: 120 tracked with a size of 100 gives 20 keys.
     */
    public SoftFirstInFirstOutStrategy(int sizeOfCache) {
        super(sizeOfCache);
    }

    /**
     * The action receives the overflow keys through onActions at each period, not on put.
     */
    public SoftFirstInFirstOutStrategy(ICacheAction<K, V> action, int sizeOfCache) {
        super(action, sizeOfCache);
    }

    /**
     * Called when a value is put into the underlying ConcurrentCache
     *
     * @param keyObj    The key of the value being put into the ConcurrentCache
     * @param valueObj  The value being put into the ConcurrentCache
     * @param propsObj
     */
    @Override
    public void onPut(K keyObj, V valueObj, Map propsObj) throws CacheException {
        //do nothing
    }

    /**
     * Called when a number of entries are put into the underlying ConcurrentCache
     *
     * @param keyValueMap that is being put into the ConcurrentCache
     */

    @Override
    public void onPutAll(Map<? extends K, ? extends V> keyValueMap, Map props) throws CacheException {
        //do nothing
    }

    /**
     * Signals that a period has elapsed.  The strategy should remove items if necessary
     */
    public void onPeriod(long t) {
        //determine the number of elements over the amount of the cache
        int size = getUsage().size() - getSizeOfCache();
        //get the keys that belong to that number
        ICacheUsageCriterion<K, V> criterion = new TopNCriterion<>(size);
        //get the keys of the elements in the cache from the usage map
        Collection<K> killList = getUsage().topKeys(criterion);
        //remove the number'th oldest elements
        getCacheAction().onActions(killList);
    }
}
