package com.garderen.shared.security.notary;

import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Interface all notary based outbound requests must implement.
 * </p>
 */
public interface BaseOutboundRequest {
    /**
     * Determines whether or not this request can support
     * HTTP headers.
     * @return True if the OutboundRequest can set on itself
     * the HTTP headers which make up the outgoing Request.
     */
    public boolean supportsHeaders();
    
    /**
     * Determines whether or not this request can support
     * HTTP cookies.
     * @return True if the OutboundRequest can set on itself
     * the HTTP cookies which make up the outgoing Request.
     */
    public boolean supportsCookies();
    
    /**
     * Determines whether or not this request can support
     * a query string.
     * @return True if the OutboundRequest can set on itself
     * a query string which makes up the outgoing Request.
     */
    public boolean supportsQueryString();
    
    /**
     * <p>
     * Sets the HTTP headers to use for this request.
     * </p>
     * @param aHeaders The Map of header to use for this request.
     */
    public void setHeaders(Map aHeaders);
    
    /**
     * <p>
     * Sets the HTTP cookies to use for this request.
     * </p>
     * @param aCookies The Set of cookies to use for this request.
     */
    public void setCookies(Set aCookies);

    /**
     * <p>
     * Sets the query strings to use for this request.
     * </p>
     * @param aQueryStrings The Map of queryStrings to use for this request.
     */
    public void setQueryStringParams(Map aQueryStrings);
    
}
