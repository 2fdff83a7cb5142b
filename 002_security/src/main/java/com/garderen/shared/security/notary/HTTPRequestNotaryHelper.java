package com.garderen.shared.security.notary;

import com.garderen.shared.security.config.ConfigurationAdapter;
import com.garderen.shared.security.core.SSOCookie;
import com.garderen.shared.security.exception.VignetteSecurityException;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;

/**
 * HTTPRequestNotaryHelper implements Notary methods for the username (required)
 * and license (optional) values for retrieving a credential for a collection of
 * headers, cookie values, and query string parameters for use in an HTTP
 * request.
 *
 * @see AbstractNotaryHelper
 * @see Notary
 */
public class HTTPRequestNotaryHelper extends AbstractNotaryHelper {

    /**
     * Constructs a helper with a specific username. For details of behavior for
     * missing username, see <code>notarize</code> documentation.
     *
     * @param username A specific username for credential signing
     */
    public HTTPRequestNotaryHelper(String username) {
        // A missing license and configuration are passed to the superclass as null.
        super(username, null, null);
    }

    /**
     * Constructs a helper with a specific username and notary configuration. For
     * details of behavior for missing username, see <code>notarize</code>
     * documentation.
     *
     * @param username A specific username for credential signing
     * @param configAdapter notary configuration
     */
    public HTTPRequestNotaryHelper(String username,
                                   ConfigurationAdapter configAdapter) {
        super(username, null, configAdapter);
    }

    /**
     * Constructs a helper with a specific username and license. For details
     * of behavior for missing username, see <code>notarize</code>
     * documentation.
     *
     * @param username A specific username for credential signing
     * @param license A specific license for credential signing
     */
    public HTTPRequestNotaryHelper(String username, String license) {
        super(username, license, null);
    }

    /**
     * Constructs a helper with a specific username, license, and notary
     * configuration. For details of behavior for missing username, see
     * <code>notarize</code> documentation.
     *
     * @param username A specific username for credential signing
     * @param license A specific license for credential signing
     * @param configAdapter notary configuration
     */
    public HTTPRequestNotaryHelper(String username, String license,
                                   ConfigurationAdapter configAdapter) {
        super(username, license, configAdapter);
    }

    /**
     * Returns the header values that have been signed. The header will have a
     * header field name and a corresponding value. Headers express the
     * credential as:
     * <ol>
     * <li>vign-security-username,
     * <li>vign-security-nonce,
     * <li>vign-security-timestance
     * <li>vign-security-hash
     * <li>vign-security-algorithm
     * <li>vign-security-license
     * </ol>
     *
     * @return Map containing header field name and corresponding value
     * @throws VignetteSecurityException if signing fails
     */
    public Map getHeaders() throws VignetteSecurityException {
        // Signing runs first because the map is built from the nonce, timestamp, hash and
        // algorithm that sign() leaves in the inherited fields.
        super.sign();

        // Six entries are always present. The license value is null when no license was given, and
        // HashMap keeps a null value under its key.
        Map headerMap = new HashMap();
        headerMap.put("vign-security-username", this.username);
        headerMap.put("vign-security-nonce", this.nonce);
        headerMap.put("vign-security-timestance", this.timestamp);
        headerMap.put("vign-security-hash", this.digestHash);
        headerMap.put("vign-security-algorithm", this.algorithm);
        headerMap.put("vign-security-license", this.license);

        return headerMap;
    }

    /**
     * Returns the signed credential as query string parameters, using the same
     * names and values as {@link #getHeaders()}.
     */
    public Map getQueryStringParams() throws VignetteSecurityException {
        // Query parameters use the same names and values as the headers, so this signs again
        // through getHeaders.
        return getHeaders();
    }

    /**
     * Returns the signed credential as an SSO cookie.
     */
    public Cookie getCookie() throws VignetteSecurityException {
        // This signs first for the same reason as getHeaders: the cookie is built from the fields
        // sign() fills.
        super.sign();

        // Argument order differs from the header map: the hash comes before the timestamp and
        // nonce.
        SSOCookie ssoCookie =
                new SSOCookie(this.securityConfig, this.username, this.digestHash, this.timestamp,
                        this.nonce, this.algorithm, this.license);

        return ssoCookie.getCookie();
    }

}
