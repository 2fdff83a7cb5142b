package com.garderen.shared.cache;

import java.util.Map;

/**
 * 
 * Strategy that allows an object to live until it is unused for a set amount of time.
 *
 * @param <K> the type of key in a store
 * @param <V> the type of value in a store
 */
public class LiveUntilUnusedStrategy<K , V> extends TimeBasedStrategy<K, V> {

    /**
     * Constructor using an {@link ExpiringCacheAction}.
     * 
     * @param defaultTimeToLive default time to live
     */
    public LiveUntilUnusedStrategy(long defaultTimeToLive) {
        // Each strategy built this way gets its own new ExpiringCacheAction.
        this(new ExpiringCacheAction<K, V>(), defaultTimeToLive);
    }

    /**
     * Constructor stating time to all objects will live by default.
     * 
     * @param action action to perform upon expiration
     * @param defaultTimeToLive default time to live
     */
    public LiveUntilUnusedStrategy(final ICacheAction<K, V> action,
            final long defaultTimeToLive) {
        super(action, defaultTimeToLive);
    }

    /**
     * On get, the object will live for its specified time to live.
     */
    @Override
    public void onGet(K key, Map parameters) throws CacheException {
        // Each get pushes expiry out by the time to live. The action hears of the get only when
        // updateExpirationTime returns true.
        if (updateExpirationTime(key, parameters)) {
            getCacheAction().onGet(key, parameters);
        }
    }

}
