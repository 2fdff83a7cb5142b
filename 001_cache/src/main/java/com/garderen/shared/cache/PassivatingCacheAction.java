package com.garderen.shared.cache;

import com.garderen.shared.cache.standard.NullMaskingConcurrentHashMap;

import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Implementation of ICacheAction that passivates elements to a storage handler when they are removed from memory
 *
 * @param <K>  Type used for keys
 * @param <V>  Type used for values
 * @param <XK> Type used to store data in the passivation handler used to lookup the data
 */
public class PassivatingCacheAction<K, V, XK> extends CacheAction<K, V> {
    private static final Logger LOG = Logger.getLogger(PassivatingCacheAction.class);
    /**
     * Passivation storage handler
     */
    private IPassivationStorageHandler<K, V, XK> handler;
    /**
     * Map of all keys/lookup key that have been stored.
     */
    private NullMaskingConcurrentHashMap<K, XK> usageMap = new NullMaskingConcurrentHashMap<K, XK>(32 * 1024, 0.75f, 512);

    /**
     * Constructor that sets the handler to that specified
     * @param handler backing passivation storage handler
     */
    public PassivatingCacheAction(IPassivationStorageHandler<K, V, XK> handler) {
        super();
        this.handler = handler;
    }

    /**
     * Fetch map of keys to lookup keys, keys which have not been passivated have a null lookup key
     * @return key to lookup key map
     */
    protected NullMaskingConcurrentHashMap<K, XK> getUsageMap() {
        return usageMap;
    }

    /**
     * Called when an entry is to be fetched. If the entry was previously passivated, it attempts to store the data back
     * in the reffing store
     * @param key non null key to fetch
     * @param properties param object that is set by the caller to pass arbitrary parameters to the IStore or proxy
     */
    @Override
    public void onGet(K key, Map properties) throws CacheException {
        // put(key, null) marks the key as resident and returns the previous lookup key in one
        // step. A non-null result means the value was passivated and must be reloaded before the
        // get proceeds.
        XK storeLookupKey = usageMap.put(key, null);
        if (storeLookupKey != null) {
            try {
                V value = handler.reload(key, storeLookupKey);
                // The value is put back quietly, mirroring the silentRemove in onAction.
                this.getStore().silentAdd(key, value);
            } catch (CacheException ex) {
                // If reload fails, the lookup key is restored so the entry still counts as
                // passivated and a later get can retry. The exception still reaches the caller.
                usageMap.put(key, storeLookupKey);
                throw ex;
            }
        }
    }

    /**
     * Called when an entry is to be fetched in a batched manner. If the entry was previously passivated, it attempts to store the data back
     * in the reffing store
     * @param keys keys being loaded
     * @param properties param object that is set by the caller to pass arbitrary parameters to the IStore or proxy
     */

    @Override
    public void onGetAll(Collection<? extends K> keys, Map properties) throws CacheException {
        for (K key : keys) {
            // Keys are handled one by one, so an exception on one key stops the loop and later
            // keys are not reloaded.
            onGet(key, properties);
        }
    }

    /**
     * Called when an entry is to be added to the ConcurrentCache. This sets up the key in the usageMap so that it can
     * be cause passivation should it need to happen
     * @param key   The key to be added
     * @param value The value to be added
     */
    @Override
    public void onAdd(K key, V value, Map properties) {
        //puts an entry onto the usage map and initialises it to NULL
        //so that it can be removed should it need to be passivated
        usageMap.put(key, null);
    }

    /**
     * Called when an entry is to be added in a batched manner to the ConcurrentCache. This sets up the keys in the usageMap so that it can
     * be cause passivation should it need to happen
     * @param keyValuePairs The map of keys to values to be added
     */
    @Override
    public void onAddAll(Map<? extends K, ? extends V> keyValuePairs, Map properties) {
        for (Map.Entry<? extends K, ? extends V> pair : keyValuePairs.entrySet()) {
            // Only the key matters here; the value is not used.
            onAdd(pair.getKey(), pair.getValue(), properties);
        }
    }

    /**
     * Called when an entry is to be removed from the ConcurrentCache
     *
     * @param key
     */
    @Override
    public void onRemove(K key) {
        XK storeLookupKey = usageMap.remove(key);
        // Only passivated entries have data in the handler to clear. A key that was never
        // passivated is just dropped from the map.
        if (storeLookupKey != null) {
            //if the entry has been passivated remove it
            handler.clear(key, storeLookupKey);
        }
    }

    /**
     * Called when a bunch of entries are to be removed from the ConcurrentCache
     * Removes entries from the usage map so they don't get passivated.
     *
     * @param keys
     */
    @Override
    public void onRemoveAll(Collection<? extends K> keys) {
        for (K valueK : keys) {
            onRemove(valueK);
        }
    }

    /**
     * Remove all the keys from the usageMap, so they don't get passivated.
     */
    @Override
    public void onRemoveAll() {
        // Each key goes through onRemove, so passivated entries are also cleared from the handler,
        // not just forgotten.
        onRemoveAll(usageMap.keySet());
    }

    /**
     * A single key is passed to onAction to be passivated.
     * The value is removed from the reffing store, passivated through the handler,
     * and the key and storeLookupKey are stored in the usageMap. Should the handler
     * fail, the value is put back into the reffing store.
     *
     * @param key
     */
    @Override
    public void onAction(K key) {
        if (usageMap.get(key) != null) {
            //already passivated: the store no longer holds its value
            return;
        }
        // The value leaves the store before the handler is tried, which is why the failure path
        // has to add it back.
        V value = this.getStore().silentRemove(key);

        try {
            XK storeLookupKey = handler.store(key, value);
            // onGet and onRemove treat only a non-null lookup key as passivated. A null returned
            // by the handler would leave the entry looking resident.
            usageMap.put(key, storeLookupKey);
        } catch (CacheException ex) {
            // On failure the value goes back to the store and the error is only logged. The key
            // stays mapped to null, so it can be chosen again later.
            this.getStore().silentAdd(key, value);
            LOG.warn("Passivation storage handler failed to store key \"" + key + "\" with value of type " + value.getClass().getName(), ex);
        }
    }

    /**
     * @see #onAction(Object)
     */
    @Override
    public void onActions(Collection<? extends K> keys) {
        for (K key : keys) {
            onAction(key);
        }
    }
}
