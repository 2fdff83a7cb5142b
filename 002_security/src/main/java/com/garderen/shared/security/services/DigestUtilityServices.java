package com.garderen.shared.security.services;

import com.garderen.shared.security.config.SecurityConfiguration;
import com.garderen.shared.security.exception.VignetteSecurityException;
import com.garderen.shared.security.i18n.Messages;
import com.garderen.shared.security.notary.Nonce;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Digest service provides static services that can be used when manually
 * constructing digest SOAP/WS header credentials. Static services include:
 *
 *          1.) getTimeInstance 2.) getEncodedNonce 3.) getDigestHash
 * 4.)verifyTimestampIsValid 5.)isNonceIsUnique
 *
 */

public class DigestUtilityServices {

	/**
	 * Encoding used for the digest input strings
	 */
	private static final String DEFAULT_ENCODING = "UTF-8";

	/**
	 * Logger
	 */
	protected static transient Log log = LogFactory
			.getLog(DigestUtilityServices.class);

	/**
	 * Default nonce cache
	 */
	private static NonceCache defaultNonceCache = null;

	/**
	 * Initialize default Nonce Cache
	 */
	static {
		// This runs once, when the class is loaded. An exception here surfaces as
		// ExceptionInInitializerError the first time the class is used.
		SecurityConfiguration defaultSecurityConfig = SecurityConfiguration
				.getDefault();
		// The cache lifetime is twice the allowed drift. For example, a drift of 300 gives a ttl
		// of 600 in the same unit.
		int ttl = defaultSecurityConfig.getMaxDriftTime() * 2;
		defaultNonceCache = new NonceCache(defaultSecurityConfig
				.getNonceCacheMaxElements(), ttl, defaultSecurityConfig
				.getNonceCacheExpireOnMaxElements());
	}

	/**
	 * Get the current time.
	 * <p>
	 * @see TimeService#getTimeInstance()
	 */
	public static String getTimeInstance() {
		return TimeService.getTimeInstance();
	}

	/**
	 * Verify that the provided timestamp is valid against the given security
	 * configuration.
	 * <p>
	 * @param securityConfig
	 * @param timestamp
	 * @throws VignetteSecurityException
	 */
	public static boolean verifyTimestampIsValid(
			SecurityConfiguration securityConfig, String timestamp)
			throws VignetteSecurityException {

		return TimeService.isRequestTimestampValid(securityConfig,
				TimeService.parseDate(timestamp));
	}

	/**
	 * Is provided nonce value unique among previously validated nonces held in
	 * the default nonce cache. A unique nonce is added to the cache.
	 * <p>
	 * @param nonce
	 * @return Boolean nonceUnique
	 * @throws VignetteSecurityException
	 */
	public static synchronized boolean isNonceIsUnique(String nonce)
			throws VignetteSecurityException {

		// The method is synchronized, so the lookup and the put act as one step, and two threads
		// cannot both accept the same nonce as new.
		log.debug("isNonceIsUnique: LOG_START");

		boolean result = true;

		// When there is no cache, every nonce counts as unique.
		if (defaultNonceCache != null) {

			// return null if no matching key
			result = defaultNonceCache.get(nonce) == null;

			// Only a first sighting is stored. A repeat returns false without touching the cached
			// entry.
			if (result) {
				try {
					// add nonce to cache
					defaultNonceCache.put(new Element(nonce, nonce));

				} catch (IllegalStateException e) {
					// A failed put is reported as VignetteSecurityException, not as
					// IllegalStateException.
					throw new VignetteSecurityException(e);
				}
			}
		}

		log.debug("isNonceIsUnique: LOG_END");

		return result;

	}

	/**
	 * Utility service to generate a nonce value and return as encoded string.
	 * <p>
	 * @return String nounce
	 */
	public static String getEncodedNonce() {
		return NonceGenerator.getEncodedNonce();
	}

	/**
	 * Generate non-encoded nonce and return it <code>Nonce</code> holder. You
	 * can access the original and Base64 forms from the holder.
	 * <p>
	 * @return byte[] or String holders of the nonce value. getNonce() returns
	 *         Base64 encoded value and <code>getDecodedNonce()</code> returns
	 *         the <code>byte[]</code> form.
	 */
	public static Nonce getNonce() {
		return NonceGenerator.getNonce();
	}

	/**
	 * Utility service to generate a password digest hash value based on
	 * encoded, unique nonce, created time and shared secret.
	 * <p>
	 * @param encodedNonce -
	 *        unique encoded nonce value for digest e.g. getEncodedNonce().
	 * @param timeInstance -
	 *        String representing a digest hash component e.g.
	 *        getTimeInstance().
	 * @return String digest hash value
	 * @throws VignetteSecurityException
	 * @see #getTimeInstance()
	 * @see #getEncodedNonce()
	 */
	public static String getDigestHash(SecurityConfiguration securityConfig,
			String encodedNonce, String timeInstance, String algorithm)
			throws VignetteSecurityException {

		// The key comes from the configuration through KeyStore.
		return getDigestHash(encodedNonce, timeInstance, DigestUtilityServices
				.getKey(securityConfig), algorithm);
	}

	/**
	 * Returns the supported algorithm of the given security configuration.
	 * <p>
	 * @return String algorithm name
	 */
	public static String getSupportedAlgorithm(SecurityConfiguration securityConfig) {
		return securityConfig.getSupportedAlgorithm();
	}

	/**
	 * @param securityConfig
	 * @return String key value lookup
	 * @throws VignetteSecurityException
	 */
	private static String getKey(SecurityConfiguration securityConfig)
			throws VignetteSecurityException {
		return KeyStore.getKey(securityConfig);
	}

	/**
	 * Utility service to generate a password digest hash value based on
	 * encoded, unique nonce, created time and shared key.
	 * <p>
	 * @param encodedNonce -
	 *        unique encoded nonce value for digest e.g. getEncodedNonce().
	 * @param timeInstance -
	 *        String representing a digest hash component e.g.
	 *        getTimeInstance().
	 * @param key -
	 *        shared key value for digest
	 * @return String digest hash value
	 * @throws VignetteSecurityException
	 * @see #getTimeInstance()
	 * @see #getEncodedNonce()
	 */
	public static String getDigestHash(String encodedNonce,
			String timeInstance, String key, String algorithm)
			throws VignetteSecurityException {

		// validate input
		if (encodedNonce == null) {
			// Inputs are checked for null only; empty strings are accepted and hashed.
			throw new IllegalArgumentException(Messages.getMessage("8",
					"Nonce"));
		}
		if (timeInstance == null) {
			throw new IllegalArgumentException(Messages.getMessage("8",
					"Time Instance"));
		}
		if (key == null) {
			throw new IllegalArgumentException(Messages.getMessage("8", "Key"));
		}

		// calculate digest
		return doPasswordDigest(encodedNonce, timeInstance, key);
	}

	/**
	 * Reuseable utility call for digest stamps of many input types. Digest uses
	 * the arguments in the order noted and SHA-1 algorithm type.
	 * <p>
	 * @param nonce byte array base64 encoded
	 * @param created timestamp string
	 * @param password
	 * @return hash digest - base 64 encoded
	 * @throws VignetteSecurityException
	 */
	private static String doPasswordDigest(String nonce, String created,
			String password) throws VignetteSecurityException {
		String passwdDigest = null;
		byte nonceBytes[];
		byte createdBytes[];
		byte passwordBytes[];

		try {
			// The nonce is hashed as decoded bytes, while the timestamp and key are hashed as
			// UTF-8 bytes.
			nonceBytes = Base64.decodeGetBytes(nonce);
			createdBytes = created.getBytes(DEFAULT_ENCODING);
			passwordBytes = password.getBytes(DEFAULT_ENCODING);

			// Allocate buffer
			byte toDigest[] = new byte[nonceBytes.length + createdBytes.length
					+ passwordBytes.length];

			// Copy bytes into buffer
			int i = 0;

			int count = 0;

			// Buffer order is nonce, then timestamp, then key, and the hash depends on it. For
			// example, a 16-byte nonce, a 20-character ASCII timestamp and an 8-character key fill
			// 44 bytes.
			for (i = 0; i < nonceBytes.length; i++) {
				toDigest[count++] = nonceBytes[i];
			}

			for (i = 0; i < createdBytes.length; i++) {
				toDigest[count++] = createdBytes[i];
			}

			for (i = 0; i < passwordBytes.length; i++) {
				toDigest[count++] = passwordBytes[i];
			}

			// Hash buffer
			MessageDigest sha = MessageDigest.getInstance("SHA-1");

			sha.reset();
			sha.update(toDigest);

			// A SHA-1 digest is 20 bytes, which Base64 encodes as 28 characters.
			passwdDigest = Base64.encode(sha.digest());
		} catch (Exception e) {
			// Any failure, including an unavailable digest or encoding, is rethrown as
			// VignetteSecurityException.
			throw new VignetteSecurityException(e);
		}

		return passwdDigest;
	}

	/**
	 * Verify input digest hash value using nonce, timestamp, and defined key
	 * from given securityConfig
	 * <p>
	 * @param hash base64 encoded byte array
	 * @param createdTime timestamp string
	 * @return true if verified, false if not valid.
	 */
	public static boolean verifyDigestHash(
			SecurityConfiguration securityConfig, String hash, String nonce,
			String createdTime, String algorithm)
			throws VignetteSecurityException {

		// A null nonce or time throws IllegalArgumentException here, before the hash is checked
		// for null.
		String newHash = getDigestHash(securityConfig, nonce, createdTime,
				algorithm);

		if (hash == null) {
			return false;
		}

		try {
			// This compares the Base64 text byte for byte; lengths that differ give false.
			return MessageDigest.isEqual(newHash.getBytes(DEFAULT_ENCODING),
					hash.getBytes(DEFAULT_ENCODING));
		} catch (UnsupportedEncodingException e) {
			throw new VignetteSecurityException(e);
		}
	}

}
