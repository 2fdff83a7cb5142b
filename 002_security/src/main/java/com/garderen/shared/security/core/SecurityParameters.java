package com.garderen.shared.security.core;

import com.garderen.shared.security.config.SecurityConfiguration;
import com.garderen.shared.security.i18n.Messages;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Object to hold security parameters.
 *
 */
public abstract class SecurityParameters
{
	/**
	 * One static logger shared by all subclasses.
	 */
	protected static transient Log logger = LogFactory.getLog(SecurityParameters.class);

    protected String username;
    protected String digestHash;
    protected String timestamp;
    protected String algorithm;
    protected String nonce;
    protected String license;

    /**
     * Validate the security params.
     */
    protected void validate()
    {
    	logger.debug("validate: LOG_START");
    	
        // Checks apply only when a username is set; with a null username any combination passes.
        // Algorithm and license are never required.
        if (username != null)
        {
            if (digestHash == null)
            {
                throw new IllegalArgumentException(Messages.getMessage("8", "Digest Hash"));
            }
            if (timestamp == null)
            {
                throw new IllegalArgumentException(Messages.getMessage("8", "Timestamp"));
            }
            if (nonce == null)
            {
                throw new IllegalArgumentException(Messages.getMessage("8", "Nonce"));
            }
        }
        logger.debug("validate: LOG_END");
    }

    /**
     * Returns a component value.
     *
     * @param key Component to retrieve, by its name on the wire.
     * @return Component value.
     */
    public String lookup(String key)
    {
        // Keys are compared against the configured wire names, not the internal names. An unknown
        // or null key returns null, which looks the same as a known key with no value. If two
        // internal names map to the same wire name, the earlier check wins.
        if (SecurityConfiguration.getSecurityKeyName("vign-security-username").equals(key))
        {
            return getUsername();
        }
        if (SecurityConfiguration.getSecurityKeyName("vign-security-nonce").equals(key))
        {
            return getNonce();
        }
        if (SecurityConfiguration.getSecurityKeyName("vign-security-timestance").equals(key))
        {
            return getTimestamp();
        }
        if (SecurityConfiguration.getSecurityKeyName("vign-security-hash").equals(key))
        {
            return getDigestHash();
        }
        if (SecurityConfiguration.getSecurityKeyName("vign-security-algorithm").equals(key))
        {
            return getAlgorithm();
        }
        if (SecurityConfiguration.getSecurityKeyName("vign-security-license").equals(key))
        {
            return getLicense();
        }
        return null;
    }

    /**
     * Returns the username.
     *
     * @return Username.
     */
    public String getUsername()
    {
        return username;
    }

    /**
     * Returns the digest based on the algorithm and password.
     *
     * @return Digest based on the algorithm and password.
     */
    public String getDigestHash()
    {
        return digestHash;
    }

    /**
     * Returns the timestamp.
     *
     * @return Timestamp.
     */
    public String getTimestamp()
    {
        return timestamp;
    }

    /**
     * Returns the algorithm used to construct the hash.
     *
     * @return Algorithm used to construct the hash.
     */
    public String getAlgorithm()
    {
        return algorithm;
    }

    /**
     * Returns the nonce.
     *
     * @return Nonce.
     */
    public String getNonce()
    {
        return nonce;
    }

    /**
     * Returns the license.
     *
     * @return License.
     */
    public String getLicense()
    {
        return license;
    }
}
