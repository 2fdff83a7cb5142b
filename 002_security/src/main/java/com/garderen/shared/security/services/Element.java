/*
 * Pairs a key and value with the time the element was built, in milliseconds, which NonceCache
 * uses to expire it.
 */
package com.garderen.shared.security.services;

/**
 * An entry of the {@link NonceCache}.
 */
public class Element {

	private final Object key;

	private final Object value;

	private final long created = System.currentTimeMillis();

	public Element(Object key, Object value) {
		this.key = key;
		this.value = value;
	}

	Object getKey() {
		return key;
	}

	long getCreated() {
		return created;
	}
}
