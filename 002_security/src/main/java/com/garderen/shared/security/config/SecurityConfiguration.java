package com.garderen.shared.security.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings of the security library. Each is taken from the {@link ConfigurationAdapter} if one is given and
 * it has a value, else from the Java system property of the same name, else from security.properties beside this
 * class.
 */
public class SecurityConfiguration {

	public static final String NOTARY_CLASS = "security.notaryClass";

	public static final String SHARED_KEY = "security.sharedKey";

	public static final String MAX_DRIFT_TIME = "security.maxDriftTime";

	public static final String NONCE_CACHE_MAX_ELEMENTS = "security.nonceCache.maxElements";

	public static final String NONCE_CACHE_EXPIRE_ON_MAX_ELEMENTS = "security.nonceCache.expireOnMaxElements";

	public static final String MAX_COOKIE_AGE = "security.maxCookieAge";

	private static final Properties DEFAULTS = new Properties();

	static {
		try {
			InputStream in = SecurityConfiguration.class.getResourceAsStream("security.properties");
			try {
				DEFAULTS.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private static final SecurityConfiguration DEFAULT = new SecurityConfiguration();

	private final ConfigurationAdapter configAdapter;

	/**
	 * Configuration from the system properties and the defaults.
	 */
	public SecurityConfiguration() {
		this(null);
	}

	/**
	 * @param configAdapter the settings that take precedence, may be null
	 */
	public SecurityConfiguration(ConfigurationAdapter configAdapter) {
		this.configAdapter = configAdapter;
	}

	public static SecurityConfiguration getDefault() {
		return DEFAULT;
	}

	/**
	 * @return the name of the class that {@code NotaryFactory} loads
	 */
	public String getNotaryClassName() {
		return get(NOTARY_CLASS);
	}

	/**
	 * @return the key shared by the notaries and the authenticators, null if none is set
	 */
	public String getSharedKey() {
		return get(SHARED_KEY);
	}

	/**
	 * @return how far, in seconds, the timestamp of a request may be from now
	 */
	public int getMaxDriftTime() {
		return Integer.parseInt(get(MAX_DRIFT_TIME));
	}

	/**
	 * @return how many nonces are remembered at most
	 */
	public int getNonceCacheMaxElements() {
		return Integer.parseInt(get(NONCE_CACHE_MAX_ELEMENTS));
	}

	/**
	 * @return true if a full nonce cache drops its oldest nonce, false if it refuses a new one
	 */
	public boolean getNonceCacheExpireOnMaxElements() {
		return Boolean.parseBoolean(get(NONCE_CACHE_EXPIRE_ON_MAX_ELEMENTS));
	}

	/**
	 * @return the digest algorithm of the credentials, the one {@code DigestUtilityServices} computes
	 */
	public String getSupportedAlgorithm() {
		return "SHA-1";
	}

	/**
	 * @return the maximum age in seconds of the SSO cookie, negative for a session cookie
	 */
	public int getMaxCookieAge() {
		return Integer.parseInt(get(MAX_COOKIE_AGE));
	}

	/**
	 * @param name the name of a security field, such as vign-security-username
	 * @return the name the field has on the wire: the setting of that name, by default the name itself
	 */
	public static String getSecurityKeyName(String name) {
		String value = DEFAULT.get(name);
		return value == null ? name : value;
	}

	private String get(String name) {
		String value = configAdapter == null ? null : configAdapter.getProperty(name);
		return value != null ? value : System.getProperty(name, DEFAULTS.getProperty(name));
	}
}
