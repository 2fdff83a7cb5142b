package com.garderen.shared.cache.standard;

import org.apache.log4j.Logger;

/** Criterion for selecting a limited number of key-value pairs, excluding the value associated with a particular key.
 * This criterion can be used to obtain the top N key-value pairs in a cache, excluding a certain value. 
 * @param <K> Cache key type
 * @param <V> Cached value type
 */
public class TopNExceptKeyCriterion<K, V> extends TopNCriterion<K, V> {
    /** Log4J log */
    private static final Logger LOGGER = Logger.getLogger(TopNExceptKeyCriterion.class);

    /**
     * Must not be null: isSatisfied calls equals on it, and the constructor does not check.
     */
    private final K excludedKey;

    /** Constructs the criterion to limit the result to the top {@code max} key-value pairs, excluding a certain key and its associated value
     * @param max Maximum number of values to retrieve from the cache before stopping iteration
     * @param excludedKey The key whose value is not to be retrieved from the cache
     */
    public TopNExceptKeyCriterion(int max, K excludedKey) {
        super(max);
        this.excludedKey = excludedKey;
    }

    @Override
    public boolean isSatisfied(K key, V value) {
        // Only keys are compared; the value is ignored. A null candidate key passes, since equals
        // returns false for null.
        if (!excludedKey.equals(key)) {
            pass();
            return true;
        } else {
            fail();
            return false;
        }
    }
}
