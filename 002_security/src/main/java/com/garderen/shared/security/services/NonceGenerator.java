/*
 * Fills 16 bytes from one shared SecureRandom and wraps them in a new Nonce; getEncodedNonce
 * returns what that Nonce's getNonce() gives.
 */
package com.garderen.shared.security.services;

import com.garderen.shared.security.notary.Nonce;

import java.security.SecureRandom;

/**
 * Generates nonces from a secure random generator.
 */
public class NonceGenerator {

	/**
	 * 16 bytes give 128 random bits per nonce.
	 */
	private static final int NONCE_BYTES = 16;

	private static final SecureRandom RANDOM = new SecureRandom();

	public static Nonce getNonce() {
		byte[] bytes = new byte[NONCE_BYTES];
		RANDOM.nextBytes(bytes);
		return new Nonce(bytes);
	}

	public static String getEncodedNonce() {
		return getNonce().getNonce();
	}
}
