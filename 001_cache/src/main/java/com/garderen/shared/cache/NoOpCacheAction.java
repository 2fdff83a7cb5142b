package com.garderen.shared.cache;

import java.util.Collection;

/**
 * 
 * Implementation of the {@link CacheAction} that simply does nothing when
 * an object is expired.
 *
 * @param <K> the type of key in a store
 * @param <V> the type of value in a store
 */
public class NoOpCacheAction<K, V> extends CacheAction<K, V> {

    /**
     * Does nothing.
     */
    @Override
    public void onAction(K k) {
        // NO-OP
    }

    /**
     * Does nothing.
     */
    @Override
    public void onActions(Collection<? extends K> ks) {
        // NO-OP
    }

}
