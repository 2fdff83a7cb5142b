package com.garderen.shared.security.core;

import com.garderen.shared.security.config.SecurityConfiguration;
import com.garderen.shared.security.exception.VignetteSecurityException;
import com.garderen.shared.security.services.Base64;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;

/**
 * Class used to manipulate and create a cookie for use with the SSO infrastructure.
 *
 */
public class SSOCookie extends SecurityParameters
{
	/**
	 * Negative max age makes a browser-session cookie. Only the field-based constructor replaces
	 * it with the configured age; a cookie parsed from a request keeps -1.
	 */
	private int maxAge = -1;

	/**
	 * Used unless a caller passes a non-null configuration. The Cookie constructor always keeps
	 * this default.
	 */
	private SecurityConfiguration securityConfig = SecurityConfiguration.getDefault();

    /**
     * Values must not contain the delimiter or separator. A value holding "``" is cut at it and
     * the rest is lost.
     */
    private static final String PART_DELIMITER = "\n";
    private static final String KEY_VALUE_SEPARATOR = "``";

    /**
     * Constructor.
     *
     * @param cookie Cookie.
     * @throws VignetteSecurityException If a deconstruction error occurs.
     */
    public SSOCookie(Cookie cookie) throws VignetteSecurityException
    {
        // No validate() here, so any absent key simply leaves its field null.
        deconstructCookieValue(cookie.getValue());
    }

    /**
     * Constructor.
     *
     * @param username   Username.
     * @param digestHash Digest Hash.
     * @param timestamp  New timestamp.
     * @param nonce      Security system nonce.
     * @param algorithm  Algorithm used to generate password digest.
     * @param license    User license.
     */
    public SSOCookie(String username, String digestHash, String timestamp, String nonce, String algorithm, String license)
    {
        // A null configuration keeps the default one.
        this(null, username, digestHash, timestamp, nonce, algorithm, license);
    }

    /**
     * Constructor.
     *
     * @param secConfig  Security context.
     * @param username   Username.
     * @param digestHash Digest Hash.
     * @param timestamp  New timestamp.
     * @param nonce      Security system nonce.
     * @param algorithm  Algorithm used to generate password digest.
     * @param license    User license.
     */
    public SSOCookie(SecurityConfiguration secConfig, String username, String digestHash, String timestamp, String nonce, String algorithm, String license)
    {
        if (secConfig != null)
        {
            this.securityConfig = secConfig;
        }
        this.username = username;
        this.digestHash = digestHash;
        this.timestamp = timestamp;
        this.nonce = nonce;
        this.algorithm = algorithm;
        this.license = license;
        // Runs before maxAge is read, so a missing hash, timestamp or nonce for a named user fails
        // with IllegalArgumentException.
        validate();
        this.maxAge = securityConfig.getMaxCookieAge();
    }

    /**
     * Returns a constructed Cookie.
     *
     * @return Cookie.
     */
    public Cookie getCookie()
    {
        String cookieName = SecurityConfiguration.getSecurityKeyName("vign-security-sso");
        String cookieValue = constructCookieValue();
        Cookie returnCookie = new Cookie(cookieName, cookieValue);
        returnCookie.setMaxAge(maxAge);
        return returnCookie;
    }

    /**
     * Deconstructs a cookie into components.
     *
     * @param value Cookie value.
     * @throws VignetteSecurityException If a deconstruction error occurs.
     */
    private void deconstructCookieValue(String value) throws VignetteSecurityException
    {
        String concat = Base64.decode(value);
        // String.split drops trailing empty strings, so the final delimiter adds no empty part.
        String[] parts = concat.split(PART_DELIMITER);
        Map partMap = new HashMap();

        for (int i = 0; i < parts.length; i++)
        {
            String[] subParts = parts[i].split(KEY_VALUE_SEPARATOR);
            // An entry written as "key``" with an empty or null value splits to one element and is
            // skipped, so empty and null values both read back as null. Lines without a separator
            // are skipped too.
            if (subParts.length > 1)
            {
                // With a duplicate key, the later entry wins.
                partMap.put(subParts[0], subParts[1]);
            }
        }

        // Lookup is by configured key name, so entry order in the value does not matter.
        username = (String) partMap.get(SecurityConfiguration.getSecurityKeyName("vign-security-username"));
        digestHash = (String) partMap.get(SecurityConfiguration.getSecurityKeyName("vign-security-hash"));
        timestamp = (String) partMap.get(SecurityConfiguration.getSecurityKeyName("vign-security-timestance"));
        nonce = (String) partMap.get(SecurityConfiguration.getSecurityKeyName("vign-security-nonce"));
        algorithm = (String) partMap.get(SecurityConfiguration.getSecurityKeyName("vign-security-algorithm"));
        license = (String) partMap.get(SecurityConfiguration.getSecurityKeyName("vign-security-license"));
    }

    /**
     * Constructs the value for a cookie.
     *
     * @return Value for a cookie.
     */
    private String constructCookieValue()
    {
        // Every key is always written, even for null fields, as "key``" followed by "\n". For
        // example, username "myuser" becomes the username key name, then "``myuser\n".
        StringBuffer sb = new StringBuffer();

        sb.append(SecurityConfiguration.getSecurityKeyName("vign-security-username")).append(KEY_VALUE_SEPARATOR);
        if (username != null)
        {
            sb.append(username);
        }
        sb.append(PART_DELIMITER);

        sb.append(SecurityConfiguration.getSecurityKeyName("vign-security-nonce")).append(KEY_VALUE_SEPARATOR);
        if (nonce != null)
        {
            sb.append(nonce);
        }
        sb.append(PART_DELIMITER);

        sb.append(SecurityConfiguration.getSecurityKeyName("vign-security-timestance")).append(KEY_VALUE_SEPARATOR);
        if (timestamp != null)
        {
            sb.append(timestamp);
        }
        sb.append(PART_DELIMITER);

        sb.append(SecurityConfiguration.getSecurityKeyName("vign-security-hash")).append(KEY_VALUE_SEPARATOR);
        if (digestHash != null)
        {
            sb.append(digestHash);
        }
        sb.append(PART_DELIMITER);

        sb.append(SecurityConfiguration.getSecurityKeyName("vign-security-algorithm")).append(KEY_VALUE_SEPARATOR);
        if (algorithm != null)
        {
            sb.append(algorithm);
        }
        sb.append(PART_DELIMITER);

        sb.append(SecurityConfiguration.getSecurityKeyName("vign-security-license")).append(KEY_VALUE_SEPARATOR);
        if (license != null)
        {
            sb.append(license);
        }
        sb.append(PART_DELIMITER);

        // Encoding keeps the newline delimiters out of the raw cookie value, where control
        // characters are not permitted.
        return Base64.encode(sb.toString());
    }

    /**
     * Entry point for class - used for test purposes.
     *
     * @param args THe arguments.
     */
    public static void main(String[] args)
    {
        // Round-trips a cookie through getCookie and the Cookie constructor and prints whether
        // each field survived.
        String username = "myuser";
        String nonce = "abcdefg";
        String timestamp = "123456";
        String digestHash = "ABCDEFG";
        String algorithm = "SHA-1";
        String license = "license";

        SSOCookie ssoCookie = new SSOCookie(username, digestHash, timestamp, nonce, algorithm, license);
        Cookie cookie = ssoCookie.getCookie();
        try
        {
            SSOCookie newSSOCookie = new SSOCookie(cookie);
            System.out.println("Do usernames check? " + username.equals(newSSOCookie.username));
            System.out.println("Do nonces check? " + nonce.equals(newSSOCookie.nonce));
            System.out.println("Do timestamps check? " + timestamp.equals(newSSOCookie.timestamp));
            System.out.println("Do digests check? " + digestHash.equals(newSSOCookie.digestHash));
            System.out.println("Do algorithms check? " + algorithm.equals(newSSOCookie.algorithm));
        }
        catch (VignetteSecurityException e)
        {
            e.printStackTrace();
        }
    }
}
