package com.garderen.shared.cache;

import java.util.Collection;

/**
 * Interface that indicates that the cache action will expire each message it receives.
 * 
 * @param <K>
 *            the type of key in a store
 * @param <V>
 *            the type of value in a store
 */
public interface IExpiringCacheAction<K, V> extends ICacheAction<K, V> {

	/**
	 * Method that specifies the action to take after an entry has been deleted or revalidated.
	 * 
	 * This method will expire the entry specified by the key. This method is useful for network
	 * caches that must instruct other servers in the cluster to expire an object.
	 * 
	 * @param key
	 *            item that was deleted or revalidated
	 */
	public void onAction(K key);

	/**
	 * Method that specifies the action to take after multiple entries have been deleted or
	 * revalidated.
	 * 
	 * This method will expire the entries specified by the keys. This method is useful for network
	 * caches that must instruct other servers in the cluster to expire an object.
	 * 
	 * @param keys
	 *            keys of items items deleted or revalidated
	 */
	public void onActions(Collection<? extends K> keys);

}
