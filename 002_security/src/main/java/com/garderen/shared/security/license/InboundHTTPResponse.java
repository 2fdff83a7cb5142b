package com.garderen.shared.security.license;

import com.garderen.shared.security.config.SecurityConfiguration;
import com.garderen.shared.security.core.SSOCookie;
import com.garderen.shared.security.exception.VignetteSecurityException;

import java.util.Collections;
import java.util.Map;

import javax.servlet.http.Cookie;

/**
 * <p>
 * Implementation of InboundResponse for handling HTTP responses.
 * </p>
 * @see com.garderen.shared.security.license.InboundResponse
 */
public class InboundHTTPResponse implements InboundResponse {
    protected Map headers;
    protected Map params;
    protected SSOCookie ssoCookie;
    
    /**
     * <p>
     * Constructor for setting the members of this instance.
     * </P>
     * @param aHeaders The map of headers from the HTTP request.
     * @param aParams The map of query string params from the HTTP request.
     * @param aCookies The array of cookies from the HTTP request.
     * @throws VignetteSecurityException if the SSO cookie cannot be read.
     */
    protected InboundHTTPResponse(final Map aHeaders, final Map aParams, Cookie[] aCookies) throws VignetteSecurityException {
        init(aHeaders, aParams, aCookies);
    }
    
    /**
     * Null arguments become an empty map or array so that lookups and cookie scanning never need
     * null checks. Non-null maps are stored as given.
     */
    private void init(Map aHeaders, Map aParams, Cookie[] aCookies) throws VignetteSecurityException {
        if(aHeaders == null) {
            aHeaders = Collections.EMPTY_MAP;
        }
        if(aParams == null) {
            aParams = Collections.EMPTY_MAP;
        }
        if(aCookies == null) {
            aCookies = new Cookie[0];
        }
        this.headers = aHeaders;
        this.params = aParams;
        // With no matching cookie, ssoCookie stays null and lookups can reach params. A failure
        // inside SSOCookie aborts construction.
        Cookie secCookie = extractSSOCookie(aCookies);
        if(secCookie != null) {
            ssoCookie = new SSOCookie(secCookie);
        }
    }
    
    /**
     * <p>
     * Extracts the Vignette Security SSO cookie from the given cookies.
     * </p>
     * @param aCookies An array of <code>Cookie</code>s to extract the
     *          Vignette Security SSO cookie from.
     * @return The SSO cookie or null if no SSO cookie found.
     */
    private Cookie extractSSOCookie(Cookie[] aCookies) {
        // The first cookie with the configured name wins and later duplicates are ignored. The
        // name is read from configuration again for each cookie.
        for (int i = 0; i < aCookies.length; i++) {
            if (aCookies[i].getName().equals( 
                    SecurityConfiguration.getSecurityKeyName("vign-security-sso"))) {
                return aCookies[i];
            }
        }
        return null;
    }
    
    /**
     * {@inheritDoc}
     */
    public String getLicense() throws VignetteSecurityException {
        return lookupValue(SecurityConfiguration.getSecurityKeyName("vign-security-license"));
    }
    
    /**
     * <p>
     * Lookup the the given key in the member variables of this instance.
     * Lookup order: headers, then the SSO cookie if one is present,
     * otherwise params.
     * </p>
     * @param aKey The key to lookup.
     * @return The value matching the given key, null if the key is not found.
     */
    protected String lookupValue(final String aKey) {
        // A header beats the SSO cookie. Once an SSO cookie is present, params are never
        // consulted, even if the cookie lacks the key. A non-String map value throws
        // ClassCastException.
        String returnVal = null;
        if (headers.containsKey(aKey)) {
            returnVal = (String) headers.get(aKey);
        } else if (ssoCookie != null) {
            returnVal = ssoCookie.lookup(aKey);
        } else if (params.containsKey(aKey)) {
            returnVal = (String) params.get(aKey);
        }
        return returnVal;
    }

}
