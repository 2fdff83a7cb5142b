package com.garderen.shared.security.services;

import com.garderen.shared.security.config.SecurityConfiguration;
import com.garderen.shared.security.exception.VignetteSecurityException;

/**
 * KeyStore provides a single API to obtain the key from a security
 * configuration.
 */
public class KeyStore {

    /**
     * Returns the shared key of the given security configuration.
     * @param securityConfig security configuration
     * @return shared key
     */
    public static String getKey(SecurityConfiguration securityConfig) throws VignetteSecurityException {
        // The key is returned as the configuration holds it. A null key is later rejected by
        // getDigestHash with IllegalArgumentException.
        return securityConfig.getSharedKey();
    }
}
