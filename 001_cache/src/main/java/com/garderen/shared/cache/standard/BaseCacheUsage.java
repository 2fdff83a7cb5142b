/*
 * Keeps per-key usage data in a LinkedHashMap whose iteration order the subclass picks, and lets
 * callers select keys or entries in that order through a criterion. Writes, get and both scans
 * lock the map itself, while containsKey and size read it without the lock.
 */
package com.garderen.shared.cache.standard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class manages cache usage in a map; modifications and scans are synchronized on the map
 */
public abstract class BaseCacheUsage<K, V> implements ICacheUsage<K, V> {
    private static final Logger LOGGER = Logger.getLogger(BaseCacheUsage.class);

    /**
     * Whether this map is in insertion or access order decides which keys a criterion meets first.
     */
    private LinkedHashMap<K, V> map;

    protected BaseCacheUsage(LinkedHashMap<K, V> map) {
        this.map = map;
    }

    public V get(K key) {
        // get is locked as well: in an access-ordered LinkedHashMap a get moves the entry, which
        // is a structural change.
        synchronized (map) {
            return map.get(key);
        }
    }

    public void put(K key, V value) {
        synchronized (this.map) {
            this.map.put(key, value);
        }
    }

    public void putAll(Map<? extends K, ? extends V> keyValuePairs) {
        synchronized (map) {
            map.putAll(keyValuePairs);
        }
    }

    public boolean containsKey(K key) {
        return this.map.containsKey(key);
    }

    public int size() {
        return this.map.size();
    }

    public V remove(K key) {
        synchronized (this.map) {
            return this.map.remove(key);
        }
    }

    public void clear() {
        synchronized (this.map) {
            this.map.clear();
        }
    }

    /**
     * Walks the map in its iteration order and calls hasMore before each entry, so the criterion
     * can end the scan early; only entries that isSatisfied accepts are kept. Puts and removes
     * wait until the scan finishes, because it holds the map lock throughout.
     */
    public List<K> topKeys(ICacheUsageCriterion<K, V> criterion) {
        List<K> result = new ArrayList<K>();
        synchronized (map) {
            for (Map.Entry<K, V> e : map.entrySet()) {
                if (!criterion.hasMore())
                    break;
                K k = e.getKey();
                if (criterion.isSatisfied(k, e.getValue())) {
                    result.add(k);
                }
            }
            return result;
        }
    }

    /**
     * Works like topKeys, but the result holds the map's own entry objects rather than copies.
     */
    public List<Map.Entry<K, V>> topEntries(ICacheUsageCriterion<K, V> criterion) {
        List<Map.Entry<K, V>> result = new ArrayList<Map.Entry<K, V>>();
        synchronized (map) {
            for (Map.Entry<K, V> e : map.entrySet()) {
                if (!criterion.hasMore())
                    break;
                if (criterion.isSatisfied(e.getKey(), e.getValue())) {
                    result.add(e);
                }
            }
            return result;
        }
    }

}
