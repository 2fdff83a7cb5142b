package com.garderen.shared.cache;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The cache strategy that removes relatively infrequently used keys from the storage when the heap occupied by the
 * cache goes beyond threshold. Using the random sampler, the quantitative approximation about the usage of keys in
 * total is shown.
 * @param <K> Type used for keys
 * @param <V> Type used for values
 */
public class RandomSampleHeapLimitedLfuStrategy<K, V> extends AbstractRandomSampleHeapLimitedStrategy<K, V> {
    /**
     * Aging runs only when the average usage of the sample is above this value.
     */
    private static final int AGING_THRESHOLD = 10;
    private static final Logger LOG = Logger.getLogger(RandomSampleHeapLimitedLfuStrategy.class);

    @Override
    protected Logger getLog() {
        return LOG;
    }

    /**
     * Constructor that sets the maximum cache maximum cache bytes, mem sizing estimator, high and low water mark values, and overflow action
     * to be applied to cache
     *
     * @param maxBytes         Maximum heap cache occupancy size in bytes
     * @param inputEstimator  Input memory size estimator
     * @param hiWatermarkRatio The ratio of highest water mark heap occupancy out of the maximum bytes
     * @param loWatermarkRatio The ratio of lowest water mark heap occupancy out of the maximum bytes
     * @param action           Action to be applied to subject keys for cache overflow
     */
    public RandomSampleHeapLimitedLfuStrategy(long maxBytes, IMemoryUsageEstimator<V> inputEstimator, float hiWatermarkRatio, float loWatermarkRatio, ICacheAction<K, V> action) {
        super(action, inputEstimator, maxBytes, hiWatermarkRatio);
        //fix containment of low water mark 
        if (getMaxBytes() <= 0) {
            // A non-positive maximum means no limit, so the low mark is computed from
            // Long.MAX_VALUE instead.
            maxBytes = Long.MAX_VALUE;
        }
        // The min keeps the low mark at or below the high mark. Example: maxBytes 1000, ratio 0.5
        // gives 500, unless the high mark is lower.
        setLoWatermarkBytes(Math.min(getHiWatermarkBytes(), (long) (maxBytes * loWatermarkRatio)));
    }

    /**
     * Constructor that sets the maximum cache bytes and mem sizing estimator, using default water mark ratios
     * and an expiring overflow action
     *
     * @param maxBytes        Maximum heap cache occupancy size in bytes
     * @param inputEstimator Input memory size estimator
     */
    public RandomSampleHeapLimitedLfuStrategy(long maxBytes, IMemoryUsageEstimator<V> inputEstimator) {
        this(maxBytes, inputEstimator, DEFAULT_HI_WATERMARK_RATIO, DEFAULT_LO_WATERMARK_RATIO, new ExpiringCacheAction());
    }

    /**
     * Generate a random sampledValue holder.
     * @param key The key for the holder
     * @param value The value for the holder
     * @return newly generated random sampled value holder with LFU
     */
    @Override
    protected ValueHolder<K, V> newValueHolder(K key, V value) {
        return new LfuValueHolder<K, V>(key, value);
    }

    /**
     * On the period tick callback, do housekeeping,
     * this lowers the usage of all values in the cache by at most one, if the average usage of the sample exceeds the threshold
     * @param now the current period time
     */
    @Override
    public void onPeriod(long now) {
        super.onPeriod(now);
        List<K> keys = new ArrayList<K>();
        //take the sample of values of keys from the cache
        RandomSampler.collectSample(getStore().keySet(), SAMPLE_SIZE, keys);
        List<ValueHolder<K, V>> inputList = new ArrayList<ValueHolder<K, V>>();
        for (K key : keys) {
            ValueHolder<K, V> holder = (ValueHolder<K, V>) getStrategyData(key);
            if (holder != null) inputList.add(holder);
        }
        // With no holders sampled, because the store is empty or the keys have no strategy data,
        // there is nothing to age. This also avoids dividing by zero.
        if (inputList.size() < 1) return;
        long totalUsageCount = 0;
        for (ValueHolder<K, V> sample : inputList) {
            totalUsageCount = totalUsageCount + sample.getUsage().get();
        }
        //the average usage has exceeded the threshold, age them all
        double average = (double) totalUsageCount / (double) inputList.size();
        // Example: a total of 330 over 30 samples gives 11, which is above 10, so aging runs.
        if (average > AGING_THRESHOLD) {
            // Example: 25 samples give index 2.
            int index = inputList.size() / 10;
            // The decrement is at most 1. It is 0 when the usage at that index is 0 or less,
            // otherwise 1.
            long elementToHalve = Math.min(1, inputList.get(index).getUsage().get());
            // Aging applies to every key in the store, not only to the sampled ones.
            for (K key : getStore().keySet()) {
                ValueHolder<K, V> holder = (ValueHolder<K, V>) getStrategyData(key);
                if (holder != null) {
                    long usage = holder.getUsage().get();
                    holder.setUsage(usage - elementToHalve);
                }
            }
        }
    }
}
