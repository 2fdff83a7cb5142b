package com.garderen.shared.cache;

/**
 * Cache strategy for caches that require the capability to broadcast messages (e.g. to ensure
 * consistency across multiple cache instantiations).
 * 
 * @param <K>
 *            the type of key in a store
 * @param <V>
 *            the type of value in a store
 */
public interface IBroadcastingStrategy<K, V> extends ICacheStrategy<K, V> {

	/**
	 * Gets whether this strategy will broadcast invalidate messages rather than modification
	 * messages in the event of a {@link com.garderen.shared.cache.ICache#put(Object, Object)} op.
	 * 
	 * @return the invalidateOnPut
	 */
	public boolean getInvalidateOnPut();

	/**
	 * Sets whether this strategy will broadcast invalidate messages rather than modification
	 * messages in the event of a {@link com.garderen.shared.cache.ICache#put(Object, Object)} op.
	 * 
	 * @param invalidateOnPut
	 *            true to broadcast invalidate messages, false otherwise
	 */
	public void setInvalidateOnPut(boolean invalidateOnPut);

}
