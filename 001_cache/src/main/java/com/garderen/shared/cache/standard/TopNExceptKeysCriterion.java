package com.garderen.shared.cache.standard;

import java.util.Map;

import org.apache.log4j.Logger;

/** Criterion for selecting a limited number of key-value pairs, excluding values associated with certain keys.
 * This criterion can be used to obtain the top N key-value pairs in a cache, excluding certain values. 
 * @param <K> Cache key type
 * @param <V> Cached value type
 */
public class TopNExceptKeysCriterion<K, V> extends TopNCriterion<K, V> {
    /** Log4J log */
    private static final Logger LOGGER = Logger.getLogger(TopNExceptKeysCriterion.class);

    /**
     * Held by reference, not copied, so later changes to the map change which keys are excluded.
     * It must not be null.
     */
    private final Map<? extends K, ? extends V> exclusions;

    /** Constructs the criterion to limit the result to the top {@code max} key-value pairs, excluding certain keys and their associated values
     * @param max Maximum number of values to retrieve from the cache before stopping iteration
     * @param exclusions Map of keys whose values are not to be retrieved from the cache
     */
    public TopNExceptKeysCriterion(int max, Map<? extends K, ? extends V> exclusions) {
        super(max);
        this.exclusions = exclusions;
    }

    @Override
    public boolean isSatisfied(K key, V value) {
        // Only the map's keys are consulted; its values and the value argument are ignored.
        if (!exclusions.containsKey(key)) {
            pass();
            return true;
        } else {
            fail();
            return false;
        }
    }
}
