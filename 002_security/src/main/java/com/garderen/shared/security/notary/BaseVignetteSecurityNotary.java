/*
 * Fills each carrier that a BaseOutboundRequest says it supports, in the order headers, a
 * one-cookie set, then query string parameters, from a single HTTPRequestNotaryHelper. The
 * two-argument notarize delegates with a null license. A VignetteSecurityException from the helper
 * becomes SecurityNotaryException; otherwise true is returned.
 */
package com.garderen.shared.security.notary;

import com.garderen.shared.security.config.ConfigurationAdapter;
import com.garderen.shared.security.exception.SecurityNotaryException;
import com.garderen.shared.security.exception.VignetteSecurityException;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * An implementation of a BaseNotary. 
 * </p>
 * <p>
 * Notarizes outbound requests through an
 * {@link com.garderen.shared.security.notary.HTTPRequestNotaryHelper} built from
 * the looked-up username, the optional license and the ConfigurationAdapter
 * supplied at construction.
 * </p>
 */
public class BaseVignetteSecurityNotary implements BaseNotary {
    
    private static transient Log log = LogFactory.getLog(BaseVignetteSecurityNotary.class.getName());
    private ConfigurationAdapter configAdapter;
    
    public BaseVignetteSecurityNotary() {
        this(null);
    }
    
    /**
     * BaseNotaryFactory prefers this constructor and passes its adapter, which may be null. The
     * no-argument constructor also leaves the adapter null, and the helper then receives null.
     */
    public BaseVignetteSecurityNotary(ConfigurationAdapter aConfigAdapter) {
        this.configAdapter = aConfigAdapter;
    }

    /**
     * {@inheritDoc}
     */
    public boolean notarize(BaseOutboundRequest outboundRequest, 
            UsernameLookup userLookup)  throws SecurityNotaryException {
        return notarize(outboundRequest, userLookup, null);
    }
        
    /**
     * {@inheritDoc}
     */
    public boolean notarize(BaseOutboundRequest outboundRequest, 
                UsernameLookup userLookup, String licensePrincipal)
            throws SecurityNotaryException {
        try {
            if (log.isDebugEnabled()) {
                log.debug("notarize: LOG_START");
            }
            HTTPRequestNotaryHelper httpNotary;
            // A null license selects the helper constructor that takes no license argument.
            // userLookup must be non-null, because the NullPointerException it would cause is not
            // caught and so is not wrapped.
            if (licensePrincipal == null) {
                httpNotary = new HTTPRequestNotaryHelper(userLookup.getUsername(), getConfigurationAdapter());
            } else {
                httpNotary = new HTTPRequestNotaryHelper(userLookup.getUsername(), licensePrincipal, getConfigurationAdapter());
            }
            if (outboundRequest.supportsHeaders()) {
                outboundRequest.setHeaders(httpNotary.getHeaders());
                if (log.isDebugEnabled()) {
                    log.debug("notarize: Headers set on outboundRequest");
                }
            }
            if (outboundRequest.supportsCookies()) {
                // The set holds only the helper's one cookie and replaces the request's previous
                // cookie set.
                Set cookies = new HashSet(1);
                cookies.add(httpNotary.getCookie());
                outboundRequest.setCookies(cookies);
                if (log.isDebugEnabled()) {
                    log.debug("notarize: Cookies set on outboundRequest");
                }
            }
            if (outboundRequest.supportsQueryString()) {
                outboundRequest.setQueryStringParams(httpNotary.getQueryStringParams());
                if (log.isDebugEnabled()) {
                    log.debug("notarize: QueryStringParams set on outboundRequest");
                }
            }
        } catch (VignetteSecurityException e) {
            // Any carriers set before the failure stay on the request.
            throw new SecurityNotaryException(e.getMessage(), e);
        }
        if (log.isDebugEnabled()) {
            log.debug("notarize: LOG_END");
        }
        return true;
    }
    
    /**
     * <p>
     * Gets the configured ConfigurationAdapter as supplied
     * by the constructor.
     * </p>
     * @return the confugured ConfigurationAdapter as supplied
     * by the constructor.
     */
    protected ConfigurationAdapter getConfigurationAdapter() {
        // May be null; subclasses can override this method to give the helper a different adapter.
        return configAdapter;
    }
    
}
