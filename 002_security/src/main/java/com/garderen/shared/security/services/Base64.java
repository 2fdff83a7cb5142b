/*
 * Converts between bytes or UTF-8 text and standard Base64 text with the JDK codec, turning
 * malformed input into the library's checked exception.
 */
package com.garderen.shared.security.services;

import com.garderen.shared.security.exception.VignetteSecurityException;

import java.nio.charset.StandardCharsets;

/**
 * Base64 encoding of the credential fields, over {@link java.util.Base64}.
 */
public class Base64 {

	public static String encode(byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	public static String encode(String text) {
		return encode(text.getBytes(StandardCharsets.UTF_8));
	}

	public static String decode(String encoded) throws VignetteSecurityException {
		return new String(decodeGetBytes(encoded), StandardCharsets.UTF_8);
	}

	public static byte[] decodeGetBytes(String encoded) throws VignetteSecurityException {
		try {
			// The basic decoder throws IllegalArgumentException for characters outside the
			// alphabet, line breaks included, and for bad padding; "YWJj" decodes to the bytes of
			// "abc".
			return java.util.Base64.getDecoder().decode(encoded);
		} catch (IllegalArgumentException e) {
			throw new VignetteSecurityException(e);
		}
	}
}
