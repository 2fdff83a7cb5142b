package com.garderen.shared.cache;

/**
 * Handles the transfer of objects to and from memory to other storage.
 * 
 * @param <K> store key type
 * @param <V> store value class type
 * @param <XK> external storage key class type; loaded and stored objects are associated with this type
 */
public interface IPassivationStorageHandler<K, V, XK> {

    /**
     * Stores a passivated object.
     *
     * @param k store key
     * @param v object to store
     * @return key of passivated object
     * @throws CacheException if unable to store object
     */
    XK store(K k, V v) throws CacheException;

    /**
     * Loads a passivated object.
     * 
     * @param k store key
     * @param xk key of object to load
     * @return V
     * @throws CacheException if unable to load object
     */
    V reload(K k, XK xk) throws CacheException;
    
    /**
     * Removes passivated object from underlying store.
     * 
     * @param k store key
     * @param xk key of object to deleted
     */
    void clear(K k, XK xk);
    
}
