package com.garderen.shared.cache;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The Random Sample Least Frequently Used based cache
 * @param <K> Type used for keys
 * @param <V> Type used for values
 */
public class RandomSampleLfuStrategy<K, V> extends AbstractRandomSampleSizeBasedStrategy<K, V> {

    /** Threshold that the average usage will use to determine if all the values should be aged */
    private static final long AGING_THRESHOLD = 10;
    private static final Logger LOG = Logger.getLogger(RandomSampleLfuStrategy.class);

    @Override
    protected Logger getLog() {
        return LOG;
    }

    /**
     * setMaxEntries is the override below, so the 256 fallback applies here too.
     */
    public RandomSampleLfuStrategy(int sizeofCache) {
        setMaxEntries(sizeofCache);
    }

    public RandomSampleLfuStrategy(ICacheAction<K, V> action, int sizeofCache) {
        super(action);
        setMaxEntries(sizeofCache);
    }

    /**
     * Set the size of the cache. A non positive size falls back to a default of 256 entries.
     * @param sizeofCache size of the ConcurrentCache to create
     */
    @Override
    protected void setMaxEntries(int sizeofCache) {
        super.setMaxEntries(sizeofCache);
        // Example: a size of 0 or -5 ends up as 256.
        if (getMaxEntries() <= 0) {
            //these strategies don't need end to have a max elements,
            //but this prevents wierdness with non positive max elements
            super.setMaxEntries(256);
        }
    }

    /**
     * Generate a random sampledValue holder.
     * @param key The key for the holder
     * @param value The value for the holder
     * @return newly generated random sampledValue holder with LFU
     */
    @Override
    protected ValueHolder<K, V> newValueHolder(K key, V value) {
        return new LfuValueHolder<K, V>(key, value);
    }


    /**
     * On the period tick callback, do housekeeping,
     * this adjusts the usage down by half for all values in the cache, if the average usage exceeds the threshold
     * @param now the current period time
     */
    @Override
    public void onPeriod(long now) {
        super.onPeriod(now);
        List<K> keys = new ArrayList<K>();
        //take the sample of values from the cache
        RandomSampler.collectSample(getStore().keySet(), SAMPLE_SIZE, keys);
        List<ValueHolder<K, V>> inputList = new ArrayList<ValueHolder<K, V>>();
        for (int i = 0; i < keys.size(); i++) {
            ValueHolder<K, V> holder = (ValueHolder<K, V>) getStrategyData(keys.get(i));
            if (holder != null) inputList.add(holder);
        }
        // An empty sample means nothing to age, and this also avoids dividing by zero.
        if (inputList.size() < 1) return;
        //what is the total usage count of the sample
        long totalUsageCount = 0;
        for (ValueHolder<K, V> valueHolder : inputList) {
            totalUsageCount = totalUsageCount + valueHolder.getUsage().get();
        }
        //the average usage has exceeded the threshold, age them all
        double average = (double) totalUsageCount / (double) (inputList.size());
        // Example: a total of 330 over 30 samples gives 11, which is above 10, so usage is halved.
        if (average > AGING_THRESHOLD) {
            // Every key in the store is aged, not only the sampled ones.
            for (K key : getStore().keySet()) {
                ValueHolder<K, V> holder = (ValueHolder<K, V>) getStrategyData(key);
                if (holder != null) {
                    long usage = holder.getUsage().get();
                    // Integer division: 21 becomes 10 and 1 becomes 0.
                    holder.setUsage(usage / 2);
                }
            }
        }
    }

}
