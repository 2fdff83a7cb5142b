/*
 * Holds the shared state and signing step for notary helpers: the username, the license and a
 * SecurityConfiguration. Calling sign() fills in a fresh timestamp, nonce, algorithm and digest
 * hash for subclasses to read.
 */
package com.garderen.shared.security.notary;

import com.garderen.shared.security.config.ConfigurationAdapter;
import com.garderen.shared.security.config.SecurityConfiguration;
import com.garderen.shared.security.exception.VignetteSecurityException;
import com.garderen.shared.security.services.DigestUtilityServices;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AbstractNotaryHelper {

    protected static transient Log log = LogFactory
            .getLog(AbstractNotaryHelper.class.getName());

    protected String username = null;

    protected String timestamp = null;

    protected String nonce = null;

    protected String digestHash = null;

    protected String algorithm = null;

    protected String license = null;

    /**
     * The default configuration is used unless the constructor receives a non-null
     * ConfigurationAdapter, in which case a new SecurityConfiguration wraps that adapter.
     */
    protected SecurityConfiguration securityConfig = SecurityConfiguration
            .getDefault();

    protected static final String DEFAULT_SECURE_KEY = "vign-security-key";

    public AbstractNotaryHelper(String aUserName, String aLicenseKey,
            ConfigurationAdapter aConfigAdapter) {
        this.username = aUserName;
        this.license = aLicenseKey;
        if (aConfigAdapter != null) {
            this.securityConfig = new SecurityConfiguration(aConfigAdapter);
        }
    }

    /**
     * Timestamp, nonce, algorithm and digestHash stay null until this runs, and each call replaces
     * them with new values from DigestUtilityServices. The algorithm is resolved before the digest
     * because it is one of the digest's inputs; the username and license are not passed to the
     * digest.
     */
    protected void sign() throws VignetteSecurityException {
        this.timestamp = DigestUtilityServices.getTimeInstance();
        Nonce nonceObject = DigestUtilityServices.getNonce();
        this.nonce = nonceObject.getNonce();

        this.algorithm = DigestUtilityServices
                .getSupportedAlgorithm(securityConfig);
        this.digestHash = DigestUtilityServices.getDigestHash(securityConfig,
                nonceObject.getNonce(), timestamp, algorithm);
        if (log.isDebugEnabled()) {
            log.debug("sign: LOG_START");
            log.debug("sign: className: " + getClass().getName());
            log.debug("sign: username: " + this.username);
            log.debug("sign: timestamp: " + this.timestamp);
            log.debug("sign: nonce: " + this.nonce);
            // the digest is the credential itself, so only its presence is logged
            log.debug("sign: digestHash: " + (this.digestHash == null ? "null" : "****"));
            log.debug("sign: license: " + this.license);
            log.debug("sign: LOG_END");
        }
    }

}
