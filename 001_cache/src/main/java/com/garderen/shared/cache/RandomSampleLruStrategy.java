package com.garderen.shared.cache;

import org.apache.log4j.Logger;

/**
 * The Random Sample Least Recently Used based cache
 */
public class RandomSampleLruStrategy<K, V> extends AbstractRandomSampleSizeBasedStrategy<K, V> {
    private static final Logger LOG = Logger.getLogger(RandomSampleLruStrategy.class);

    @Override
    protected Logger getLog() {
        return LOG;
    }

    /**
     * setMaxEntries is the override below, so the 256 fallback applies.
     */
    public RandomSampleLruStrategy(int sizeofCache) {
        setMaxEntries(sizeofCache);
    }

    public RandomSampleLruStrategy(ICacheAction<K, V> action, int sizeofCache) {
        super(action);
        setMaxEntries(sizeofCache);
    }

    /**
     * Set the size of the cache. A non positive size falls back to a default of 256 entries.
     * @param sizeofCache size of ConcurrentCache to use
     */
    @Override
    protected void setMaxEntries(int sizeofCache) {
        super.setMaxEntries(sizeofCache);
        // Example: 0 or -5 becomes 256.
        if (getMaxEntries() <= 0) {
            //these strategies don't need end to have a max elements,
            //but this prevents wierdness with non positive max elements
            super.setMaxEntries(256);
        }
    }

    /**
     * Generate a random sampledValue holder
     * @param key The key for the holder
     * @param value The value for the holder
     * @return newly generated random sampledValue holder with LRU
     */
    @Override
    protected ValueHolder<K, V> newValueHolder(K key, V value) {
        // Recency is tracked by the LruValueHolder rather than by usage counts.
        return new LruValueHolder<K, V>(key, value);
    }

}
