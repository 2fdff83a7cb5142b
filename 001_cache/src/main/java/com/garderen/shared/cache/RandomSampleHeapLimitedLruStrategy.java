package com.garderen.shared.cache;

import org.apache.log4j.Logger;

/**
 * The cache strategy that removes relatively less recently used keys from the storage when the heap occupied by the
 * cache goes beyond threshold. Using the random sampler, the quantitative approximation about the usage of keys in
 * total is shown.
 * @param <K> Type used for keys
 * @param <V> Type used for values
 */
public class RandomSampleHeapLimitedLruStrategy<K, V> extends AbstractRandomSampleHeapLimitedStrategy<K, V> {
    private static final Logger LOG = Logger.getLogger(RandomSampleHeapLimitedLruStrategy.class);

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
    public RandomSampleHeapLimitedLruStrategy(long maxBytes, IMemoryUsageEstimator<V> inputEstimator, float hiWatermarkRatio, float loWatermarkRatio, ICacheAction<K, V> action) {
        // super sets the maximum and the high watermark in bytes.
        super(action, inputEstimator, maxBytes, hiWatermarkRatio);
        //fix containment of low water mark
        if (getMaxBytes() <= 0) {
            // A non-positive maximum means no limit, so the low mark is computed from
            // Long.MAX_VALUE.
            maxBytes = Long.MAX_VALUE;
        }
        // The min keeps the low mark at or below the high mark.
        setLoWatermarkBytes(Math.min(getHiWatermarkBytes(), (long) (maxBytes * loWatermarkRatio)));
    }

    /**
     * Constructor that sets the maximum cache bytes and mem sizing estimator, using default water mark ratios
     * and an expiring overflow action
     *
     * @param maxBytes        Maximum heap cache occupancy size in bytes
     * @param inputEstimator Input memory size estimator
     */
    public RandomSampleHeapLimitedLruStrategy(long maxBytes, IMemoryUsageEstimator<V> inputEstimator) {
        // The defaults are the inherited watermark ratios and an ExpiringCacheAction for overflow.
        this(maxBytes, inputEstimator, DEFAULT_HI_WATERMARK_RATIO, DEFAULT_LO_WATERMARK_RATIO, new ExpiringCacheAction());
    }

    /**
     * Generate a random sampledValue holder
     * @param key The key for the holder
     * @param value The value for the holder
     * @return newly generated random sampled value holder with LRU
     */
    @Override
    protected ValueHolder<K, V> newValueHolder(K key, V value) {
        // Only the holder type differs from the LFU variant; this class adds no onPeriod aging.
        return new LruValueHolder<K, V>(key, value);
    }
}
