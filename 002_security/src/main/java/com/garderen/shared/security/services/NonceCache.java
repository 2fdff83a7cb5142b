package com.garderen.shared.security.services;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Remembers the nonces of authenticated requests for a time to live, so that a request cannot be replayed.
 */
public class NonceCache {

	private final int maxElements;

	private final long timeToLive;

	private final boolean expireOnMaxElements;

	/** Elements in the order they were put */
	private final LinkedHashMap<Object, Element> elements = new LinkedHashMap<Object, Element>();

	/**
	 * @param maxElements the most elements held at once
	 * @param timeToLive seconds an element is held
	 * @param expireOnMaxElements true to drop the oldest element when full, false to refuse a new one
	 */
	public NonceCache(int maxElements, int timeToLive, boolean expireOnMaxElements) {
		this.maxElements = maxElements;
		this.timeToLive = timeToLive * 1000L;
		this.expireOnMaxElements = expireOnMaxElements;
	}

	/**
	 * @return the element held under the key, null if there is none or it has expired
	 */
	public synchronized Element get(Object key) {
		expire();
		return elements.get(key);
	}

	/**
	 * @throws IllegalStateException if the cache is full and does not drop its oldest element
	 */
	public synchronized void put(Element element) {
		expire();
		if (elements.size() >= maxElements && !elements.containsKey(element.getKey())) {
			if (!expireOnMaxElements) {
				throw new IllegalStateException("The nonce cache is full: " + maxElements + " elements");
			}
			Iterator<Element> oldest = elements.values().iterator();
			oldest.next();
			oldest.remove();
		}
		elements.put(element.getKey(), element);
	}

	private void expire() {
		long now = System.currentTimeMillis();
		for (Iterator<Element> i = elements.values().iterator(); i.hasNext();) {
			if (now - i.next().getCreated() < timeToLive) {
				break;
			}
			i.remove();
		}
	}
}
